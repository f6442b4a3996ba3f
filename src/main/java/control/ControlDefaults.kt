package control

/**
 * The defaults both control channels are built with. Only its creation is called anywhere, so this
 * is the smallest class that call needs.
 */
class ControlDefaults
