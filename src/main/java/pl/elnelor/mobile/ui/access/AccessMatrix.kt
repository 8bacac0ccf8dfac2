/*
 * Decides which user roles may use each Feature by looking the role up in a fixed table. The table
 * is built once, when the object is first used, by combining small helper role sets with the +
 * operator. can() is the only public check, and it denies every role for a feature that has no
 * entry in the table.
 */
package pl.elnelor.mobile.ui.access

import pl.elnelor.mobile.auth.UserRole

object AccessMatrix {
    /**
     * previewOnly() adds PENDING to most tab entries, so pending users can open those tabs but get
     * none of the action features.
     */
    private val map: Map<Feature, Set<UserRole>> = mapOf(
        Feature.TAB_BUILDINGS to buildingReaders() + previewOnly(),
        Feature.TAB_FEEDBACK_CHAT to adminOnly(),
        Feature.TAB_OPEN_ORDERS to tabPreviewReaders() + previewOnly(),
        Feature.TAB_COMPLETED_ORDERS to tabPreviewReaders() + previewOnly(),
        Feature.TAB_REVIEW to setOf(UserRole.ADMIN, UserRole.ADMIN_MANAGER, UserRole.ACCOUNTING) + previewOnly(),
        Feature.TAB_BUILDING_INFO to adminOnly() + previewOnly(),
        Feature.DELETE_ORDER to adminOnly(),
        Feature.EDIT_ASSIGNMENT to adminOnly(),
        Feature.NEXT_STEP to adminOnly(),
        Feature.TECHNICIAN_FORM to setOf(UserRole.ADMIN, UserRole.ADMIN_MANAGER, UserRole.TECHNICIAN),
        Feature.REQUEST_PERMISSION to setOf(UserRole.TECHNICIAN),
        Feature.REVIEW_DECISION to setOf(UserRole.ADMIN, UserRole.ADMIN_MANAGER, UserRole.ACCOUNTING),
    )

    private fun adminOnly(): Set<UserRole> = setOf(UserRole.ADMIN)
    private fun previewOnly(): Set<UserRole> = setOf(UserRole.PENDING)
    private fun tabPreviewReaders(): Set<UserRole> = setOf(
        UserRole.ADMIN,
        UserRole.ADMIN_MANAGER,
        UserRole.OFFICE,
        UserRole.TECHNICIAN,
        UserRole.ACCOUNTING,
        UserRole.READ_ONLY,
    )

    private fun buildingReaders(): Set<UserRole> = setOf(UserRole.ADMIN, UserRole.OFFICE)

    /**
     * For example, can(PENDING, TAB_REVIEW) is true, while can(PENDING, REVIEW_DECISION) is false;
     * a missing entry gives null, which is not equal to true.
     */
    fun can(role: UserRole, feature: Feature): Boolean =
        map[feature]?.contains(role) == true
}
