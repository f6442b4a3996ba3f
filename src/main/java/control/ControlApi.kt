package control

/**
 * The control channel UartHandler is given by the Koin graph (di/KoinModule.kt), which picks
 * MembershipControlApi for a membership system and DefaultControlApi otherwise (the second
 * module's repository.ControlRepository is this type). No member of it is called anywhere, so it
 * declares none: this is the smallest type those calls need.
 */
interface ControlApi
