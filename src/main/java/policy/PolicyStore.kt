package policy

/**
 * The reporting policy's store, which MyApp has built at start. Only its creation is called
 * anywhere, so this is the smallest class that call needs.
 */
class PolicyStore
