package com.renrilin.advantage.libraryairconlightjson

import com.renrilin.advantage.BuildConfig

/** Which product this build is, from its application id. */
object SystemType {
    @JvmStatic fun isMyAir5() = BuildConfig.APPLICATION_ID.contains("myair5")
    @JvmStatic fun isMyAir4() = BuildConfig.APPLICATION_ID.contains("myair4")
    @JvmStatic fun isEzone() = BuildConfig.APPLICATION_ID.contains("ezone")
    @JvmStatic fun isZone10() = BuildConfig.APPLICATION_ID.contains("zone10")
    @JvmStatic fun isVams() = BuildConfig.APPLICATION_ID.contains("vams")
}

/** What the product's control boards support. */
object Features {
    /** Several aircons on one tablet (MyAir5 and e-zone); the other products drive one. */
    @JvmStatic
    fun hasCBZL(): Boolean = SystemType.isMyAir5() || SystemType.isEzone()
}
