package pl.elnelor.mobile.ui

import androidx.compose.runtime.Composer
import pl.elnelor.mobile.auth.UserRole
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.ReviewItem

// Captures the arguments of a composable lambda and forwards them together with the composer.
class ElnelorAppKtExternalSyntheticLambda145(
    val `f$0`: ReviewItem,
    val `f$1`: List<*>,
    val `f$2`: UserRole,
    val `f$3`: String,
    val `f$4`: String,
    val `f$5`: BackendRepository,
    val `f$6`: Int,
    val `f$7`: ContextualActionPanelRegistry,
    val `f$8`: ReviewDecisionState,
    val `f$9`: Function1<*, *>,
    val `f$10`: Function0<*>,
    val `f$11`: Function0<*>,
    val `f$12`: Function1<*, *>,
    val `f$13`: Function1<*, *>,
    val `f$14`: Function1<*, *>,
    val `f$15`: Function1<*, *>,
    val `f$16`: Function1<*, *>,
    val `f$17`: Function3<*, *, *, *>,
    val `f$18`: Function0<*>,
    val `f$19`: Int,
    val `f$20`: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(obj: Any?, obj2: Any?): Any? {
        // Every call hands elnelorAppContent145 the same captured BackendRepository and
        // ContextualActionPanelRegistry instances, since the fields are vals set once. obj must be
        // a Composer and obj2 a non-null Int, or the casts throw.
        return elnelorAppContent145(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, obj as Composer, obj2 as Int)
    }
}
