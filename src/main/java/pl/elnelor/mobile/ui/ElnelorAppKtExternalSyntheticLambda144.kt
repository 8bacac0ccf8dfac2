/*
 * Bundles a BuildingItem, a BuildingContactsState, a BuildingAssetsState, a BuildingDetailsSection
 * and a set of callbacks, then on each invoke passes all twenty-two values, in declared order, to
 * elnelorAppContent144 before the Composer and Int.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.Composer
import pl.elnelor.mobile.data.BuildingItem

// Captures the arguments of a composable lambda and forwards them together with the composer.
class ElnelorAppKtExternalSyntheticLambda144(
    val `f$0`: BuildingItem,
    val `f$1`: BuildingContactsState,
    val `f$2`: List<*>,
    val `f$3`: List<*>,
    val `f$4`: String,
    val `f$5`: Function1<*, *>,
    val `f$6`: Function1<*, *>,
    val `f$7`: BuildingAssetsState,
    val `f$8`: Int,
    val `f$9`: Boolean,
    val `f$10`: Function1<*, *>,
    val `f$11`: BuildingDetailsSection,
    val `f$12`: Function1<*, *>,
    val `f$13`: Function0<*>,
    val `f$14`: Function0<*>,
    val `f$15`: Function0<*>,
    val `f$16`: Function0<*>,
    val `f$17`: Function0<*>,
    val `f$18`: Function1<*, *>,
    val `f$19`: Function1<*, *>,
    val `f$20`: Int,
    val `f$21`: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(obj: Any?, obj2: Any?): Any? {
        // The casts run before the call, so a null or non-Int obj2 throws and elnelorAppContent144
        // never starts; f$8, f$20 and f$21 are all Ints and must keep this order.
        return elnelorAppContent144(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, `f$21`, obj as Composer, obj2 as Int)
    }
}
