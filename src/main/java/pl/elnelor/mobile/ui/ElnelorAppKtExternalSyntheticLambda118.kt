package pl.elnelor.mobile.ui

import androidx.compose.runtime.Composer
import pl.elnelor.mobile.data.CreateOrderAudioIntakeState

// Captures the arguments of a composable lambda and forwards them together with the composer.
class ElnelorAppKtExternalSyntheticLambda118(
    val `f$0`: CreateOrderState,
    val `f$1`: List<*>,
    val `f$2`: Boolean,
    val `f$3`: String,
    val `f$4`: Boolean,
    val `f$5`: Boolean,
    val `f$6`: CreateOrderAudioIntakeState,
    val `f$7`: Long,
    val `f$8`: Long,
    val `f$9`: Function0<*>,
    val `f$10`: Function1<*, *>,
    val `f$11`: Function0<*>,
    val `f$12`: Function0<*>,
    val `f$13`: Function0<*>,
    val `f$14`: Function1<*, *>,
    val `f$15`: Function0<*>,
    val `f$16`: Function0<*>,
    val `f$17`: Function0<*>,
    val `f$18`: Function0<*>,
    val `f$19`: Function0<*>,
    val `f$20`: Function0<*>,
    val `f$21`: Function1<*, *>,
    val `f$22`: Function1<*, *>,
    val `f$23`: Function1<*, *>,
    val `f$24`: Function1<*, *>,
    val `f$25`: Int,
    val `f$26`: Int,
    val `f$27`: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * All 28 captured values are vals set once, so every call reuses what was captured at
     * construction.
     */
    override fun invoke(obj: Any?, obj2: Any?): Any? {
        // The positional order must match elnelorAppContent118 exactly. Long runs of Function0
        // and Function1 fields share a type, so a swap still compiles and hands over the wrong
        // function. obj2 as Int throws if obj2 is null.
        return elnelorAppContent118(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, `f$21`, `f$22`, `f$23`, `f$24`, `f$25`, `f$26`, `f$27`, obj as Composer, obj2 as Int)
    }
}
