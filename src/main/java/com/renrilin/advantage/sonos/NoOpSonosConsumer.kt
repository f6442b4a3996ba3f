/*
 * Consumer that ignores every Sonos it receives and does nothing.
 */
package com.renrilin.advantage.sonos

import io.reactivex.functions.Consumer

val NoOpSonosConsumer = Consumer<Sonos> { _ -> }
