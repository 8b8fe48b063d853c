package com.privotec.ttplugins.tt_plugins_banners.utils.house_ads
