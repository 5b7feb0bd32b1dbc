/*
 * ViewModelParams gathers what a Koin view model lookup needs: the class, the qualifier, two
 * optional parameter suppliers and the owners. ViewModelFactories.create copies these into Koin's
 * ViewModelParameter and wraps it in a DefaultViewModelFactory for the given scope. The resulting
 * ViewModelProvider.Factory asks that scope for the instance.
 */
package viewmodelfactory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.savedstate.SavedStateRegistryOwner
import org.koin.androidx.viewmodel.ViewModelParameter
import org.koin.androidx.viewmodel.factory.DefaultViewModelFactory
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import kotlin.reflect.KClass

/**
 * Only one of the two parameter suppliers reaches the factory. parametersDefinition is used only
 * when stateParametersDefinition is null. savedStateRegistryOwner may be null.
 */
class ViewModelParams<T : ViewModel>(
    val clazz: KClass<T>,
    val qualifier: Qualifier?,
    val stateParametersDefinition: (() -> ParametersHolder)?,
    val parametersDefinition: (() -> ParametersHolder)?,
    val viewModelStoreOwner: ViewModelStoreOwner,
    val savedStateRegistryOwner: SavedStateRegistryOwner?
)

/**
 * Holds no state. Each create call builds a new factory.
 */
object ViewModelFactories {
    /**
     * A factory that gets the view model from the Koin scope; state parameters, when given, take
     * the place of the plain ones.
     */
    fun <T : ViewModel> create(koinScope: Scope, viewModelParams: ViewModelParams<T>): ViewModelProvider.Factory =
        DefaultViewModelFactory(
            koinScope,
            ViewModelParameter(
                viewModelParams.clazz,
                viewModelParams.qualifier,
                null,
                viewModelParams.stateParametersDefinition ?: viewModelParams.parametersDefinition,
                viewModelParams.viewModelStoreOwner,
                viewModelParams.savedStateRegistryOwner
            )
        )
}
