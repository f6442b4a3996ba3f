package com.renrilin.advantage.membership.model

/** The answer to a Hue bridge serial number check. */
enum class HueBridgeSerialNumberStatus { SerialNumberValid, SerialNumberNotValid, Offline }
