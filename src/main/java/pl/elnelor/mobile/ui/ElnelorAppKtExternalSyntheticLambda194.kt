/*
 * Holds an OfferAiApprovalState, a DemoUser, a flag and callbacks taking zero, seven or eight
 * parameters, and hands all ten to elnelorAppContent194 on each invoke before the Composer and
 * Int.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.Composer
import pl.elnelor.mobile.auth.DemoUser

// Captures the arguments of a composable lambda and forwards them together with the composer.
class ElnelorAppKtExternalSyntheticLambda194(
    val `f$0`: OfferAiApprovalState,
    val `f$1`: DemoUser,
    val `f$2`: Function0<*>,
    val `f$3`: Function0<*>,
    val `f$4`: Boolean,
    val `f$5`: Function8<*, *, *, *, *, *, *, *, *>,
    val `f$6`: Function7<*, *, *, *, *, *, *, *>,
    val `f$7`: Function8<*, *, *, *, *, *, *, *, *>,
    val `f$8`: Function8<*, *, *, *, *, *, *, *, *>,
    val `f$9`: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(obj: Any?, obj2: Any?): Any? {
        // Three Function8 fields share a type, so swapping any two of them still compiles.
        return elnelorAppContent194(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, obj as Composer, obj2 as Int)
    }
}
