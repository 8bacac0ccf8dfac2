package pl.elnelor.mobile.data

/**
 * REJECT and APPROVE_PARTIAL both leave the order W_TRAKCIE; only APPROVE_FINAL closes it.
 */
fun applyReviewAction(action: ReviewAction): OrderStatus = when(action){
    ReviewAction.APPROVE_PARTIAL -> OrderStatus.W_TRAKCIE
    ReviewAction.APPROVE_FINAL -> OrderStatus.ZAMKNIETE
    ReviewAction.REJECT -> OrderStatus.W_TRAKCIE
    ReviewAction.QUESTION -> OrderStatus.DO_SPRAWDZENIA
}

fun canClose(order: Order): Boolean {
    // An order can be closed only when work done, working time and material are filled in.
    return order.workDone.isNotBlank()
        && order.workingTime.isNotBlank()
        && order.material.isNotBlank()
}

/**
 * Settlement types match case-insensitively; forceInvoice requires an invoice for any type.
 */
fun requiresInvoice(order: Order): Boolean =
    order.forceInvoice || order.settlementType.equals("PRYWATNIE", true) || order.settlementType.equals(
        "FIRMA", true)
