/*
 * Attempts a purchase of a watchable's zero-priced rental option and reports the outcome as a
 * Completable. The chain picks the first free, complete TVOD purchasable, resets the shared cart
 * manager, and builds a cart with analytics data. It starts a purchase only if the cart's choice
 * group offers the free payment type. On every path, the first notification that reaches the end
 * decides success, and any missing step becomes an error.
 */
package com.welvofen.privirel.ng.ui.model

import android.content.Context

import com.welvofen.privirel.ng.analytics.AnalyticsHelpers
import com.welvofen.privirel.ng.analytics.Container
import com.welvofen.privirel.ui.PrivirelApplication

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Notification
import io.reactivex.rxjava3.core.Observable

import java.util.Optional

import privirel.ng.mediamorph.data.PaymentMethod
import privirel.ng.mediamorph.data.Purchasable
import privirel.ng.mediamorph.data.Watchable

object PurchaseUtil {

    fun tryFreePurchase(watchable: Watchable, container: Container?, context: Context): Completable {
        // If the watchable has no purchasables, the whole chain is null and the elvis at the end
        // returns an error Completable.
        return watchable.purchasables?.flattenAsObservable { it }
                ?.filter {
                    // Only a TVOD option priced exactly 0.0 that is not incomplete qualifies, so
                    // one at 0.99 is skipped; if none is left, firstOrError fails the purchase.
                    it.type == Purchasable.Type.TVOD &&
                        !it.isIncomplete &&
                        it.priceEurWithVat == 0.0
                }
                ?.firstOrError()
                ?.flatMapObservable { purchasable ->
                    val cartManager = PrivirelApplication.getInstance().getCartManager()
                    cartManager.reset()

                    val productProperties = AnalyticsHelpers.createProductProperties(watchable)
                    val dimensions = AnalyticsHelpers.getDimensions(watchable, container)
                    cartManager.createCart(
                            dimensions,
                            purchasable.cartCreationRequest,
                            productProperties,
                            purchasable,
                            false
                    ).flatMapObservable { choiceGroup ->
                        val paymentMethod = choiceGroup.supportedPaymentMethods.firstOrNull { method: PaymentMethod -> method.paymentType === PaymentMethod.PaymentType.free }
                        if (paymentMethod == null) {
                            // Without a free payment method this emits an empty value, which the
                            // final check treats as failure, so the Completable errors instead of
                            // waiting.
                            Observable.just(
                                Notification.createOnNext(Optional.empty<Any>()),
                                Notification.createOnComplete<Optional<Any>>()
                            )
                        } else {
                            cartManager.purchase(context, productProperties, purchasable, paymentMethod, "")
                            cartManager.listen()
                        }
                    }
                }?.firstOrError()
                ?.flatMapCompletable {
                    // Success needs a first onNext carrying a present value. An error or
                    // completion notification, or an empty value, becomes an error.
                    // A completed purchase ends as a paid one does: the cart manager reset, so that the next
                    // purchase screen replays no completion, and the view definitions cleared.
                    if (it.isOnNext && it.value?.isPresent == true)
                        Completable.fromAction {
                            PrivirelApplication.getInstance().cartManager.reset()
                            PrivirelApplication.getInstance().viewDefinitionManager.clear()
                        }
                    else
                        Completable.error(Throwable())
                }
                ?: Completable.error(Throwable())
    }
}
