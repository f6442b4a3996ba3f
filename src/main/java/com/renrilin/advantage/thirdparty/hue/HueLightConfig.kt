package com.renrilin.advantage.thirdparty.hue

/** The "config" object of a Hue light; no code reads its fields yet. */
class HueLightConfig
