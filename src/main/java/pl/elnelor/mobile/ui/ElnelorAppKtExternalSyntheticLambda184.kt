/*
 * Captures two flags, a TestSessionRecorderState, a TestSessionRecorderAvailability and many
 * callbacks, and forwards all seventeen to elnelorAppContent184 on each invoke, followed by the
 * call-time Composer and Int.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.Composer

// Captures the arguments of a composable lambda and forwards them together with the composer.
class ElnelorAppKtExternalSyntheticLambda184(
    val `f$0`: Boolean,
    val `f$1`: Boolean,
    val `f$2`: Function0<*>,
    val `f$3`: Function0<*>,
    val `f$4`: TestSessionRecorderState,
    val `f$5`: TestSessionRecorderAvailability,
    val `f$6`: Function0<*>,
    val `f$7`: Function0<*>,
    val `f$8`: Function0<*>,
    val `f$9`: Function0<*>,
    val `f$10`: Function0<*>,
    val `f$11`: Function0<*>,
    val `f$12`: Function0<*>,
    val `f$13`: Function2<*, *, *>,
    val `f$14`: Function2<*, *, *>,
    val `f$15`: Int,
    val `f$16`: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(obj: Any?, obj2: Any?): Any? {
        // Nine Function0 fields share one type, so only their position tells them apart in this
        // call.
        return elnelorAppContent184(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, obj as Composer, obj2 as Int)
    }
}
