package com.renrilin.advantage.thirdparty.hue

/** The "state" object of a Hue light; no code reads its fields yet. */
class HueLightState
