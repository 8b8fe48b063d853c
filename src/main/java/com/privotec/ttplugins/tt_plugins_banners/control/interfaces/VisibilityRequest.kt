package com.privotec.ttplugins.tt_plugins_banners.control.interfaces

/**
 * Public visibility intent.
 */
enum class VisibilityRequest { SHOW, HIDE }
