/*
 * Builds a SonosRepository for Koin from six scope definitions, among them an HTTP client and a
 * Simple XML Persister, plus the Android Context.
 */
package com.renrilin.advantage.di

import com.renrilin.advantage.HardwareDetector
import com.renrilin.advantage.membership.MembershipRepository
import com.renrilin.advantage.services.AppLifeCycle
import com.renrilin.advantage.sonos.SonosDiscoverer
import com.renrilin.advantage.sonos.SonosRepository
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.simpleframework.xml.core.Persister

internal object SonosRepositoryFactory : Function2<Scope, ParametersHolder, SonosRepository> {
    /**
     * Arguments are positional, so this order must track the SonosRepository constructor's
     * parameter order; they resolve left to right, the Android Context last.
     */
    override fun invoke(p1: Scope, p2: ParametersHolder): SonosRepository =
        SonosRepository(
            p1.get<AppLifeCycle>(),
            p1.get<SonosDiscoverer>(),
            p1.get<OkHttpClient>(),
            p1.get<Persister>(),
            p1.get<MembershipRepository>(),
            p1.get<HardwareDetector>(),
            p1.androidContext()
        )
}
