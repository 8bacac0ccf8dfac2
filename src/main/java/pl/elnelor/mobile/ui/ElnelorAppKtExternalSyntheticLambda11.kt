/*
 * Stores fourteen values given at construction and, each time invoke runs, passes them in declared
 * order to elnelorAppContent11, followed by the two call-time arguments.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.Composer
import pl.elnelor.mobile.data.CreateOrderAudioIntakeState

// Captures the arguments of a composable lambda and forwards them together with the composer.
class ElnelorAppKtExternalSyntheticLambda11(
    val `f$0`: CreateOrderAudioIntakeState,
    val `f$1`: Long,
    val `f$2`: Long,
    val `f$3`: Function0<*>,
    val `f$4`: Function0<*>,
    val `f$5`: Function0<*>,
    val `f$6`: Function0<*>,
    val `f$7`: Function0<*>,
    val `f$8`: Function0<*>,
    val `f$9`: Function1<*, *>,
    val `f$10`: Function1<*, *>,
    val `f$11`: Function1<*, *>,
    val `f$12`: Int,
    val `f$13`: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(obj: Any?, obj2: Any?): Any? {
        // Both f$1 and f$2 are Longs, so swapping them still compiles, and the casts throw on a
        // null or mistyped argument.
        return elnelorAppContent11(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, obj as Composer, obj2 as Int)
    }
}
