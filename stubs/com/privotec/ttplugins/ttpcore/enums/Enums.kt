// Host replacement (stubs/): the SDK core's enums that the ad providers use.
package com.privotec.ttplugins.ttpcore.enums

enum class TTPMediationType { ADMOB, MAX }

/** How the rewarded ads are configured; the ads-manager stand-in takes any. */
enum class TTPRvMode { DEFAULT }
