package pl.elnelor.mobile.ui

import androidx.compose.runtime.Composer

// Captures the arguments of a composable lambda and forwards them together with the composer.
class ElnelorAppKtExternalSyntheticLambda102(
    val `f$0`: TechnicianNoteState,
    val `f$1`: Boolean,
    val `f$2`: Map<*, *>,
    val `f$3`: Boolean,
    val `f$4`: Function1<*, *>,
    val `f$5`: Function1<*, *>,
    val `f$6`: Function0<*>,
    val `f$7`: Function0<*>,
    val `f$8`: Function0<*>,
    val `f$9`: Function0<*>,
    val `f$10`: Function0<*>,
    val `f$11`: Function0<*>,
    val `f$12`: Int,
    val `f$13`: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * The composer arrives first and an Int second. Both are cast here, so any other argument
     * types throw before elnelorAppContent102 runs.
     */
    override fun invoke(obj: Any?, obj2: Any?): Any? {
        return elnelorAppContent102(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, obj as Composer, obj2 as Int)
    }
}
