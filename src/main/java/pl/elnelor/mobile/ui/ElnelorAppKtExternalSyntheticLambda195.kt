/*
 * Keeps fifteen fixed values, including an AppUpdateState, and passes them in declared order to
 * elnelorAppContent195 each time invoke runs, ahead of the Composer and Int.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.Composer

// Captures the arguments of a composable lambda and forwards them together with the composer.
class ElnelorAppKtExternalSyntheticLambda195(
    val `f$0`: Boolean,
    val `f$1`: String,
    val `f$2`: Int,
    val `f$3`: String,
    val `f$4`: Int?,
    val `f$5`: String,
    val `f$6`: String,
    val `f$7`: String,
    val `f$8`: Long,
    val `f$9`: AppUpdateState,
    val `f$10`: String,
    val `f$11`: Function0<*>,
    val `f$12`: Function0<*>,
    val `f$13`: Int,
    val `f$14`: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(obj: Any?, obj2: Any?): Any? {
        // f$4 is the only nullable field and is passed through unchanged, while the call-time obj2
        // must not be null.
        return elnelorAppContent195(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, obj as Composer, obj2 as Int)
    }
}
