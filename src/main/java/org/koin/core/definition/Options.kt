package org.koin.core.definition

/**
 * All flags are vars, so any holder of this instance can change them after the definition is
 * built.
 */
data class Options(
    /**
     * Determine if we need to create bean instance at start or not
     */
    var isCreatedAtStart: Boolean = false,
    /**
     * Keep track of overridden definition
     */
    var override: Boolean = false,
    /**
     * For extra definition
     */
    var isExtraDefinition: Boolean = false
) {
    override fun toString(): String {
        return "Options(isCreatedAtStart=$isCreatedAtStart, override=$override, isExtraDefinition=$isExtraDefinition)"
    }
}
