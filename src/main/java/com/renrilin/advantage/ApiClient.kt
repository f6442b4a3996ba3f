package com.renrilin.advantage

/** The cloud link's other name (NotificationService, MembershipDefinition): FirebaseComms.kt. */
typealias ApiClient = FirebaseComms
