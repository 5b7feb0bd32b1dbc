/*
 * Koin module for the app. Each single is one shared instance, created when it is first resolved.
 * Each viewModel entry makes a new instance for every owner that asks. Every get() is resolved by
 * the constructor parameter's type, so the declaration order does not matter.
 */
package di

import app.billing.PurchaseProvider
import app.purchase.PurchaseViewModel
import app.purchase.ServerListViewModel
import app.purchase.StartViewModel
import app.purchase.VpnStatusViewModel
import app.services.AdsManager
import app.services.AnalyticsManager
import app.services.AppStorage
import app.services.DeviceInfo
import app.vpn.ServerRepository
import app.vpn.VpnConnectionManager
import app.vpn.VpnViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * The app's services as singles and its view models, each with its real dependencies.
 */
val appModules = module {
    single { AppStorage(androidContext()) }
    single { DeviceInfo(androidContext(), get()) }
    single { AnalyticsManager(androidContext()) }
    // AdsManager and VpnConnectionManager each take three injected services besides the Android
    // context.
    single { AdsManager(androidContext(), get(), get(), get()) }
    single { ServerRepository(androidContext(), get()) }
    single { VpnConnectionManager(androidContext(), get(), get(), get()) }
    // The injected AppStorage, AnalyticsManager and DeviceInfo fill the constructor in that order.
    single { PurchaseProvider(androidContext(), get(), get(), get()) }

    viewModel { StartViewModel(get(), get(), get()) }
    viewModel { VpnStatusViewModel(get(), get(), get(), get()) }
    viewModel { ServerListViewModel(get(), get(), get(), get()) }
    viewModel { PurchaseViewModel(get(), get()) }
    // VpnViewModel gets the same single PurchaseProvider, so its purchaseState is the provider's
    // own isUserPaid LiveData.
    viewModel { VpnViewModel(get(), get(), get()) }
}
