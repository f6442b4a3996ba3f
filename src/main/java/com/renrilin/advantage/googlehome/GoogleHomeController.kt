package com.renrilin.advantage.googlehome

/**
 * GoogleHomeService (GoogleHomeService.kt) is the controller that mirrors the house to Google
 * Home; the Koin graph and MyApp name it GoogleHomeController and GoogleHomeService2.
 */
typealias GoogleHomeController = GoogleHomeService

typealias GoogleHomeService2 = GoogleHomeService
