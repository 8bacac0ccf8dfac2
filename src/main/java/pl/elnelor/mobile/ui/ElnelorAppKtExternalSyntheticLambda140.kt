/*
 * Keeps fourteen fixed values and passes them, in declared order, to elnelorAppContent140 on every
 * invoke, ahead of the Composer and Int given at call time.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.Composer

// Captures the arguments of a composable lambda and forwards them together with the composer.
class ElnelorAppKtExternalSyntheticLambda140(
    val `f$0`: List<*>,
    val `f$1`: Boolean,
    val `f$2`: String,
    val `f$3`: Boolean,
    val `f$4`: String,
    val `f$5`: String,
    val `f$6`: Boolean,
    val `f$7`: String,
    val `f$8`: String,
    val `f$9`: Function2<*, *, *>,
    val `f$10`: Function0<*>,
    val `f$11`: Function2<*, *, *>,
    val `f$12`: Int,
    val `f$13`: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(obj: Any?, obj2: Any?): Any? {
        // Five String fields and two Function2 fields share a type, so a misordered argument here
        // still compiles and reaches the wrong parameter.
        return elnelorAppContent140(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, obj as Composer, obj2 as Int)
    }
}
