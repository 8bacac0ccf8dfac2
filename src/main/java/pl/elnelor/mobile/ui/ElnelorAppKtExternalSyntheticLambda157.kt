package pl.elnelor.mobile.ui

import androidx.compose.runtime.Composer

// Captures the arguments of a composable lambda and forwards them together with the composer.
class ElnelorAppKtExternalSyntheticLambda157(
    val `f$0`: BuildingIssueReviewGroup,
    val `f$1`: BuildingIssueReviewState,
    val `f$2`: Function0<*>,
    val `f$3`: Function1<*, *>,
    val `f$4`: Function2<*, *, *>,
    val `f$5`: Function0<*>,
    val `f$6`: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(obj: Any?, obj2: Any?): Any? {
        // Only one trailing Int is captured here, f$6, and it is forwarded ahead of obj2. Both
        // casts throw on a wrong argument type.
        return elnelorAppContent157(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, obj as Composer, obj2 as Int)
    }
}
