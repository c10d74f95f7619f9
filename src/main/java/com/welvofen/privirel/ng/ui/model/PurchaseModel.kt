/*
 * Drives a purchase dialog for one watchable and a configured set of CRM products. It loads TVOD
 * purchasables and filtered CRM subscription offers, merges and sorts them, and walks the user
 * through selection, confirmation, cart creation and payment. Each piece of UI state lives in a
 * BehaviorSubject that is mirrored into a SavedStateHandle, so a recreated model replays the last
 * values. Purchase results arrive through the shared CartManager, whose streams this model
 * re-subscribes to each time a cart is created. Call initialize first: it stores the inputs that
 * refreshData and the fetch methods read.
 */
package com.welvofen.privirel.ng.ui.model

import android.app.Activity

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

import com.welvofen.privirel.ng.analytics.Analytics
import com.welvofen.privirel.ng.analytics.CustomDimension
import com.welvofen.privirel.ng.analytics.ProductProperties
import com.welvofen.privirel.ng.ui.GeoBlockErrorDialog
import com.welvofen.privirel.ng.ui.model.model.CrmProductPurchaseOption
import com.welvofen.privirel.ng.ui.model.model.PurchaseDialogBackground
import com.welvofen.privirel.ng.ui.model.model.PurchaseModelInitParams
import com.welvofen.privirel.ng.ui.model.model.PurchaseOption
import com.welvofen.privirel.ng.ui.model.model.PurchaseablePurchaseOption
import com.welvofen.privirel.ng.ui.purchase.PurchaseCompletedEvent
import com.welvofen.privirel.ng.ui.vod.TvodPurchaseHelper
import com.welvofen.privirel.tv.R
import com.welvofen.privirel.ui.PrivirelApplication

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Notification
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject

import java.util.Optional

import org.greenrobot.eventbus.EventBus

import retrofit2.HttpException

import privirel.model.CredentialManager
import privirel.model.Utility
import privirel.ng.data.Coupon
import privirel.ng.mediamorph.CartManager
import privirel.ng.mediamorph.UserAccountAPI
import privirel.ng.mediamorph.data.Cart
import privirel.ng.mediamorph.data.Contract
import privirel.ng.mediamorph.data.CrmProduct
import privirel.ng.mediamorph.data.CrmProductServiceSubscriptionResponse
import privirel.ng.mediamorph.data.PaymentMethod
import privirel.ng.mediamorph.data.Purchasable
import privirel.ng.mediamorph.data.PurchaseError
import privirel.ng.mediamorph.data.ServiceProduct
import privirel.ng.mediamorph.data.UpcomingOfferReleaseDates
import privirel.ng.mediamorph.data.Watchable

/**
 * Each setter writes its value to savedStateHandle before emitting it, so subscribers and a
 * restored instance see the same value.
 */
class PurchaseModel(
    private val savedStateHandle: SavedStateHandle
) : ViewModel() {
    companion object {
        private val TAG = PurchaseModel::class.java.simpleName
    }

    /**
     * The usual path is PURCHASE_OPTION_SELECTION, then PURCHASE_CONFIRM, then FINISH or
     * EVV_THANKS. backPressed and purchaseOptionUnselected can step back from confirm to
     * selection.
     */
    enum class State {
        PURCHASE_OPTION_SELECTION,
        PURCHASE_CONFIRM,
        EVV_THANKS,
        FINISH
    }

    // state properties
    var watchableUrl: String?
        get() = savedStateHandle["state_watchable_url"]
        private set(value) {
            savedStateHandle["state_watchable_url"] = value
        }

    /**
     * Each pair is a CRM product id and an optional campaign id. fetchCrmProducts keeps an offer
     * only when it matches one of these pairs, and a null campaign id accepts every payment option
     * of that product.
     */
    private var crmProductOptions: List<Pair<Int, Int?>>
        get() = savedStateHandle["state_crm_options"] ?: emptyList()
        set(value) {
            savedStateHandle["state_crm_options"] = value
        }

    /**
     * When true, purchaseOptionsReceived selects the first sorted option at once, so the user
     * never picks one by hand.
     */
    private var skipSelection: Boolean
        get() = savedStateHandle["state_skip_selection"] ?: false
        set(value) {
            savedStateHandle["state_skip_selection"] = value
        }

    var analyticsProductProperties: ProductProperties?
        get() = savedStateHandle["state_analytics_properties"]
        private set(value) {
            savedStateHandle["state_analytics_properties"] = value
        }

    var paymentDimensions: Map<CustomDimension, String>?
        get() = savedStateHandle["state_payment_dimensions"]
        private set(value) {
            savedStateHandle["state_payment_dimensions"] = value
        }

    var watchableOnlineUrl: String?
        get() = savedStateHandle["state_watchable_online_url"]
        private set(value) {
            savedStateHandle["state_watchable_online_url"] = value
        }

    var backgroundImage: PurchaseDialogBackground?
        get() = savedStateHandle["state_background_image_url"]
        private set(value) {
            savedStateHandle["state_background_image_url"] = value
        }

    // rx props
    private val purchaseOptionsSubject: BehaviorSubject<Optional<List<PurchaseOption>>> =
        BehaviorSubject.createDefault(
            Optional.ofNullable(savedStateHandle["state_options"])
        )
    private val availableCouponsSubject: BehaviorSubject<Optional<List<Coupon>>> =
        BehaviorSubject.createDefault(
            Optional.ofNullable(savedStateHandle["state_coupons"])
        )
    private val upcomingOfferReleaseDatesSubject: BehaviorSubject<Optional<UpcomingOfferReleaseDates>> =
        BehaviorSubject.createDefault(
            Optional.ofNullable(savedStateHandle["state_upcoming_offers"])
        )
    private val selectedPurchaseOptionSubject: BehaviorSubject<Optional<PurchaseOption>> =
        BehaviorSubject.createDefault(
            Optional.ofNullable(savedStateHandle["state_selected"])
        )
    private val errorMessageSubject: BehaviorSubject<Optional<Int>> = BehaviorSubject.createDefault(
        Optional.ofNullable(savedStateHandle["state_error_message"])
    )
    private val geoBlockErrorDialogSubject: BehaviorSubject<Optional<GeoBlockErrorDialog.Builder>> =
        BehaviorSubject.createDefault(
            Optional.ofNullable(savedStateHandle["state_geoblock_error"])
        )
    private val showLoginSubject: BehaviorSubject<Optional<Pair<Boolean, PurchaseOption>>> =
        BehaviorSubject.createDefault(
            Optional.ofNullable(savedStateHandle["state_show_login"])
        )
    private val purchaseCompletedSubject: BehaviorSubject<Optional<ServiceProduct>> =
        BehaviorSubject.createDefault(
            Optional.ofNullable(savedStateHandle["state_purchase_completed"])
        )
    private val cartSubject: BehaviorSubject<Optional<Cart>> = BehaviorSubject.createDefault(
        Optional.ofNullable(savedStateHandle["state_cart"])
    )
    private val redeemedCouponSubject: BehaviorSubject<Optional<String>> =
        BehaviorSubject.createDefault(
            Optional.ofNullable(savedStateHandle["state_redeemed_coupon"])
        )
    /**
     * A saved state wins. Otherwise a true skipSelection gives null from the run block, and the
     * elvis turns that into PURCHASE_CONFIRM. On a fresh handle skipSelection is still false here
     * because initialize has not run yet, so the result is PURCHASE_OPTION_SELECTION.
     */
    private var currentState: State = savedStateHandle["state_current_state"] ?: run {
        val defaultState: State? =
            if (skipSelection) null else State.PURCHASE_OPTION_SELECTION
        defaultState
    } ?: State.PURCHASE_CONFIRM
    private val stateSubject: BehaviorSubject<State> = BehaviorSubject.createDefault(currentState)

    /**
     * Persisted so that initialize does nothing on a restored instance; the restored subjects
     * already hold the earlier results.
     */
    private var isInitialized: Boolean
        get() = savedStateHandle["state_initialized"] ?: false
        set(value) {
            savedStateHandle["state_initialized"] = value
        }

    private val disposable = CompositeDisposable()

    /**
     * Holds the current pair of CartManager subscriptions as one unit, so listenToCartManager can
     * take the old pair out of disposable before adding a new one.
     */
    private var cartManagerDisposables: Disposable? = null

    /**
     * Only the latest redeemedCoupons listener is kept here, so each newCoupon call replaces the
     * previous one.
     */
    private var redeemedCouponsDisposable: Disposable? = null

    /**
     * Subscribes to the shared CartManager at construction. The refreshData call inside initialize
     * clears disposable, which also disposes these subscriptions until createCart subscribes
     * again.
     */
    init {
        listenToCartManager()
    }

    /**
     * Emits null on every subject so observers reset, then cancels in-flight work and builds one
     * pipeline that yields the merged option list. An empty result finishes the dialog, and any
     * error goes to handleError.
     */
    fun refreshData() {
        setPurchaseOptions(null)
        setAvailableCoupons(null)
        setUpcomingOfferDates(null)
        setSelectedPurchaseOption(null)
        setErrorMessage(null)
        setGeoBlockErrorDialog(null)
        setShowLogin(null)
        setPurchaseCompleted(null)
        setCart(null)
        setRedeemedCoupon(null)
        // This also disposes the CartManager listeners and any coupon listeners, because they were
        // all added to the same composite.
        disposable.clear()
        // Signed-out users get no coupons, so the coupon branch in convertToPurchaseOptions is
        // skipped for them.
        val getAvailableCouponsSingle: Observable<List<Coupon>> = if (CredentialManager.getInstance(PrivirelApplication.getInstance()).hasCredentials()) {
            PrivirelApplication.getInstance().couponProvider.coupons
        } else {
            Observable.just(emptyList())
        }

        // The inner combineLatest pairs the purchasables with each coupon list the provider emits,
        // so a later coupon emission rebuilds the TVOD options. The outer one waits for the CRM
        // list, then appends the SVOD options after the TVOD options before sorting on the main
        // thread.
        val newPurchaseOptionsObs = Observable.combineLatest(
            Observable.combineLatest(
                fetchPurchasables().toObservable(),
                getAvailableCouponsSingle.subscribeOn(Schedulers.io()),
                BiFunction { purchasables, availableCoupons -> Pair(purchasables, availableCoupons) }
            ).flatMap { (purchasables, availableCoupons) -> convertToPurchaseOptions(purchasables, availableCoupons) },
            fetchCrmProducts()
                .map { it.map { (product, option) -> CrmProductPurchaseOption(product, option) } }
                .toObservable(),
            BiFunction { tvodProducts: List<PurchaseablePurchaseOption>,
                         svodProducts: List<CrmProductPurchaseOption> ->
                tvodProducts + svodProducts
            }
        )
            .observeOn(AndroidSchedulers.mainThread())
            .map(this@PurchaseModel::sortPurchaseOptions)

        val receiveDisposable = newPurchaseOptionsObs
            .subscribe({ this.purchaseOptionsReceived(it) },
                { e -> handleError(e) })
        disposable.add(receiveDisposable)
    }

    /**
     * Every set* helper below follows the same pattern: persist first, then emit. Passing null
     * emits Optional.empty to clear the UI.
     */
    private fun setPurchaseOptions(purchaseOptions: List<PurchaseOption>?) {
        savedStateHandle["state_options"] = purchaseOptions
        purchaseOptionsSubject.onNext(Optional.ofNullable(purchaseOptions))
    }

    private fun setAvailableCoupons(availableCoupons: List<Coupon>?) {
        savedStateHandle["state_coupons"] = availableCoupons
        availableCouponsSubject.onNext(Optional.ofNullable(availableCoupons))
    }

    private fun setUpcomingOfferDates(upcomingOfferReleaseDates: UpcomingOfferReleaseDates?) {
        savedStateHandle["state_upcoming_offers"] = upcomingOfferReleaseDates
        upcomingOfferReleaseDatesSubject.onNext(Optional.ofNullable(upcomingOfferReleaseDates))
    }

    private fun setSelectedPurchaseOption(selectedPurchaseOption: PurchaseOption?) {
        savedStateHandle["state_selected"] = selectedPurchaseOption
        selectedPurchaseOptionSubject.onNext(Optional.ofNullable(selectedPurchaseOption))
    }

    private fun setErrorMessage(errorMessage: Int?) {
        savedStateHandle["state_error_message"] = errorMessage
        errorMessageSubject.onNext(Optional.ofNullable(errorMessage))
    }

    private fun setGeoBlockErrorDialog(geoBlockErrorDialog: GeoBlockErrorDialog.Builder?) {
        savedStateHandle["state_geoblock_error"] = geoBlockErrorDialog
        geoBlockErrorDialogSubject.onNext(Optional.ofNullable(geoBlockErrorDialog))
    }

    private fun setShowLogin(showLogin: Pair<Boolean, PurchaseOption>?) {
        savedStateHandle["state_show_login"] = showLogin
        showLoginSubject.onNext(Optional.ofNullable(showLogin))
    }

    private fun setPurchaseCompleted(purchaseCompleted: ServiceProduct?) {
        savedStateHandle["state_purchase_completed"] = purchaseCompleted
        purchaseCompletedSubject.onNext(Optional.ofNullable(purchaseCompleted))
    }

    private fun setCart(cart: Cart?) {
        savedStateHandle["state_cart"] = cart
        cartSubject.onNext(Optional.ofNullable(cart))
    }

    private fun setRedeemedCoupon(redeemedCoupon: String?) {
        savedStateHandle["state_redeemed_coupon"] = redeemedCoupon
        redeemedCouponSubject.onNext(Optional.ofNullable(redeemedCoupon))
    }

    /**
     * currentState is kept in a plain field as well, so backPressed can read it without
     * subscribing to stateSubject.
     */
    private fun setState(state: State) {
        currentState = state
        savedStateHandle["state_current_state"] = state
        stateSubject.onNext(state)
    }

    /**
     * Without a watchable url there is nothing to buy, so an empty list is returned. Otherwise the
     * watchable is fetched, its upcoming release dates are published, and its purchasables are
     * loaded and tagged with the watchable id.
     */
    private fun fetchPurchasables(): Single<List<Purchasable>> {
        if (watchableUrl == null) {
            return Single.just(emptyList())
        }
        // If the fetched video already has play links, a PurchaseCompletedEvent is posted and the
        // state is set to FINISH. The purchasables are still loaded afterwards.
        return PrivirelApplication.getInstance().watchableApi
            .getWatchable(watchableUrl!!)
            .subscribeOn(Schedulers.io())
            .doOnSuccess { watchable: Watchable ->
                setUpcomingOfferDates(watchable.upcomingOfferReleaseDates)
            }
            .doOnSuccess { watchable: Watchable ->
                watchable.video?.let { video ->
                    if (!Utility.isEmpty(video.playLinks)) {
                        EventBus.getDefault().post(
                            PurchaseCompletedEvent(watchable.id)
                        )
                        setState(State.FINISH)
                    }
                }
            }
            .flatMap { w: Watchable ->
                w.purchasables
                    ?.subscribeOn(Schedulers.io())
                    ?.map { list -> list.map { it.apply { setWatchableId(w.id) } } }
                    ?: Single.just(emptyList())
            }
    }

    /**
     * These resets run when the Single is built inside refreshData, not when it is subscribed.
     * They clear any earlier options and selection before the new list arrives.
     */
    private fun fetchCrmProducts(): Single<List<Pair<CrmProduct, CrmProduct.PaymentOption>>> {
        val userAccountApi: UserAccountAPI = PrivirelApplication.getInstance().userAccountApi
        setPurchaseOptions(null)
        setSelectedPurchaseOption(null)
        // Signed-out users are checked against an empty Contract, so the contract-based exclusion
        // in removeUnavailableProductsForUser does not apply to them.
        val getContract =
            if (CredentialManager.getInstance(PrivirelApplication.getInstance()).hasCredentials()) {
                userAccountApi.userPrivirelContract
            } else {
                Single.just(Contract())
            }

        // Zips the product catalogue with the contract, flattens the result into product and
        // payment-option pairs, and keeps only pairs matching crmProductOptions. Example: options
        // (10, null) and (20, 5) keep every payment option of product 10 but only campaign 5 of
        // product 20.
        val crmProducts = userAccountApi.accountCrmProductsAndSubscriptions
            .zipWith(
                getContract) { crmProducts: CrmProductServiceSubscriptionResponse?, contract: Contract ->
                Pair(
                    crmProducts,
                    contract)
            }
            .flattenAsObservable { (first, contract): Pair<CrmProductServiceSubscriptionResponse?, Contract> ->
                removeUnavailableProductsForUser(
                    first!!,
                    contract)
            }
            .filter { (crmProduct, paymentOption): Pair<CrmProduct, CrmProduct.PaymentOption> ->
                crmProductOptions.any { (id, campaignId): Pair<Int, Int?> ->
                    crmProduct.crmProductId == id && (campaignId == null || paymentOption.campaignId == campaignId)
                }
            }
            .toList()

        return crmProducts
    }

    /**
     * Returns one pair for each product and payment option that survives two filters, so a product
     * with three payment options becomes three pairs.
     */
    private fun removeUnavailableProductsForUser(
        crmProducts: CrmProductServiceSubscriptionResponse,
        contract: Contract): List<Pair<CrmProduct, CrmProduct.PaymentOption>> {
        // True only when the user has a non-empty contract with at least one entry. It is used to
        // drop product 3128.
        val hasPrivirelStreamingServiceContract = !contract.isEmpty && contract.hasAnyContract()
        // Collects every product id that the user's existing subscriptions declare as mutually
        // exclusive. The set is empty when there are no subscriptions.
        val forbiddenProductIds: Set<Long> = crmProducts.subscriptions?.let { subscriptions ->
            subscriptions
                .map { it.mutuallyExclusiveProducts }
                .fold(mutableListOf<Long>()) { acc, mutuallyExclusiveProducts ->
                    acc.also { it.addAll(mutuallyExclusiveProducts) }
                }
                .toSet()
        } ?: emptySet()

        // A product is removed if any id in its own mutuallyExclusiveProducts is in the forbidden
        // set. Example: a subscription listing 7 removes every product whose exclusive list
        // contains 7.
        val processedProducts = crmProducts.products
            .filter { product ->
                if (product.crmProductId == 3128 && hasPrivirelStreamingServiceContract) {
                    return@filter false
                }
                return@filter true
            }
            .filter { product ->
                product.mutuallyExclusiveProducts
                    .none { id ->
                        forbiddenProductIds.contains(id)
                    }
            }
        return processedProducts.flatMap { product ->
            product.paymentOptions.map { option ->
                Pair(
                    product,
                    option
                )
            }
        }
    }

    /**
     * Publishes the coupon list and builds TVOD options. At most one extra coupon option is made:
     * the first coupon applied to the most expensive TVOD purchasable, priced by a trial cart.
     */
    private fun convertToPurchaseOptions(
        purchasables: List<Purchasable>,
        coupons: List<Coupon>
    ): Observable<List<PurchaseablePurchaseOption>> {
        setAvailableCoupons(coupons)
        // Without coupons, each purchasable becomes a plain option with no coupon.
        if (Utility.isEmpty(coupons)) {
            return Observable.just(purchasables.map { PurchaseablePurchaseOption(it, null, analyticsProductProperties?.name) })
        }

        // Only TVOD purchasables can take the coupon, and the one with the highest price including
        // VAT is chosen. Example: prices 3.99 and 5.99 pick the 5.99 item.
        val t: Purchasable? = purchasables
            .filter { it.type == Purchasable.Type.TVOD }
            .maxByOrNull { it.priceEurWithVat }

        // With no TVOD purchasable there is nothing to discount, so the method falls back to the
        // plain list.
        val (purchasable: Purchasable, coupon: Coupon) = t?.let { purchasable -> coupons.first().let { coupon -> Pair(purchasable, coupon) } }
            ?: return Observable.just(purchasables.map { PurchaseablePurchaseOption(it, null, analyticsProductProperties?.name) })
        // Creates a cart, adds the coupon to read the discounted cart price into coupon.price,
        // then removes the coupon again. The discounted price is shown without the coupon staying
        // attached to the cart.
        return purchasable.cartCreationRequest.getCart()
            .flatMap { cart: Cart ->
                if (cart.allowedCouponType == Cart.CouponType.NONE) {
                    // Carts that allow no coupon type fail on purpose. onErrorReturnItem then
                    // turns this, or any API failure, into an empty list, which means no coupon
                    // option.
                    return@flatMap Single.error<List<Coupon>>(Throwable())
                }
                val userAccountApi: UserAccountAPI = PrivirelApplication.getInstance().userAccountApi
                userAccountApi
                    .addCoupon(cart.cartId, coupon.id)
                    .subscribeOn(Schedulers.io())
                    .flatMap { cartWithCoupon: Cart ->
                        coupon.price = cartWithCoupon.price
                        userAccountApi
                            .removeCoupon(cartWithCoupon.cartId, coupon.id)
                            .subscribeOn(Schedulers.io())
                    }
                    .map { coupons }
            }
            .onErrorReturnItem(emptyList())
            .flatMapObservable { availableCoupons: List<Coupon> ->
                val tvodOptions = availableCoupons
                    .takeIf { it.isNotEmpty() }
                    ?.let { listOf(PurchaseablePurchaseOption(purchasable, coupon, analyticsProductProperties?.name)) }
                    ?: emptyList()

                // The coupon option, when there is one, comes first. Every purchasable also
                // appears without a coupon, so the chosen TVOD item is listed twice.
                val otherOptions = purchasables
                    .map { PurchaseablePurchaseOption(it, null, analyticsProductProperties?.name) }
                Observable.just<List<PurchaseablePurchaseOption>>(
                    tvodOptions + otherOptions
                )
            }
    }

    /**
     * Sorts by ascending sortPriority, and options with equal priority by quality ordinal. A
     * missing quality counts as 99, so among options with priority 1, those with quality ordinal 0
     * and 2 come before one with no quality.
     */
    private fun sortPurchaseOptions(tvodAndSvodProducts: List<PurchaseOption>): List<PurchaseOption> {
        return tvodAndSvodProducts.sortedWith { o1, o2 ->
            if (o1.sortPriority == o2.sortPriority) {
                compareValues(
                    o1.quality?.ordinal ?: 99,
                    o2.quality?.ordinal ?: 99)
            } else {
                compareValues(o1.sortPriority, o2.sortPriority)
            }
        }
    }

    /**
     * An empty merged list means nothing can be bought, so the dialog moves straight to FINISH.
     */
    private fun purchaseOptionsReceived(newPurchaseOptions: List<PurchaseOption>) {
        if (newPurchaseOptions.isEmpty()) {
            setState(State.FINISH)
            return
        }
        setPurchaseOptions(newPurchaseOptions)
        // In skip mode the first sorted option is selected at once. This may trigger the login
        // prompt or cart creation.
        if (!skipSelection) return
        newPurchaseOptions
            .firstOrNull()
            ?.let(this@PurchaseModel::purchaseOptionSelected)
            ?: Utility.Log.e(TAG, "No purchase options were found!")
    }

    /**
     * Each observe method returns its BehaviorSubject, so a new subscriber gets the latest value,
     * restored or live, as soon as it subscribes.
     */
    fun observePurchaseOptions(): Observable<Optional<List<PurchaseOption>>> = purchaseOptionsSubject

    fun observeAvailableCoupons(): Observable<Optional<List<Coupon>>> = availableCouponsSubject

    fun observeCouponRedeemed(): Observable<Optional<String>> = redeemedCouponSubject

    fun observeUpcomingOfferReleaseDates(): Observable<Optional<UpcomingOfferReleaseDates>> =
        upcomingOfferReleaseDatesSubject

    fun observeSelectedPurchaseOption(): Observable<Optional<PurchaseOption>> =
        selectedPurchaseOptionSubject

    fun observeErrorMessage(): Observable<Optional<Int>> = errorMessageSubject

    fun observeGeoBlockError(): Observable<Optional<GeoBlockErrorDialog.Builder>> =
        geoBlockErrorDialogSubject

    fun observeShouldShowLogin(): Observable<Optional<Pair<Boolean, PurchaseOption>>> =
        showLoginSubject

    fun observeCart(): Observable<Optional<Cart>> = cartSubject

    fun observeState(): Observable<State> = stateSubject

    /**
     * Stores the dialog inputs in the saved state, then loads data. It runs only once per saved
     * state; later calls, including after process recreation, return early.
     */
    fun initialize(purchaseModelInitParams: PurchaseModelInitParams) {
        if (isInitialized) return
        watchableUrl = purchaseModelInitParams.watchableUrl
        crmProductOptions = purchaseModelInitParams.crmProductOptions
        skipSelection = purchaseModelInitParams.skipSelection
        analyticsProductProperties = purchaseModelInitParams.analyticsProductProperties
        paymentDimensions = purchaseModelInitParams.paymentDimensions
        watchableOnlineUrl = purchaseModelInitParams.watchableOnlineUrl
        backgroundImage = purchaseModelInitParams.backgroundImage
        isInitialized = true
        refreshData()
    }

    /**
     * Signed-out users get a login prompt that carries the option and whether it is SVOD, and
     * nothing else changes. Signed-in users move to confirmation, and a cart is built for the
     * option.
     */
    fun purchaseOptionSelected(purchaseOption: PurchaseOption) {
        if (!CredentialManager.getInstance(PrivirelApplication.getInstance().applicationContext).hasCredentials()) {
            val isSvod = purchaseOption.isSvod
            setShowLogin(Pair(isSvod, purchaseOption))
            return
        }

        setState(State.PURCHASE_CONFIRM)
        setSelectedPurchaseOption(purchaseOption)
        createCart(purchaseOption)
    }

    /**
     * Returns to selection and drops both the local cart and the shared CartManager cart.
     */
    fun purchaseOptionUnselected() {
        setState(State.PURCHASE_OPTION_SELECTION)
        setSelectedPurchaseOption(null)
        setCart(null)
        PrivirelApplication.getInstance().cartManager.reset()
    }

    /**
     * Resets the shared CartManager, then re-subscribes to it, because refreshData may have
     * disposed the earlier listeners. Errors from cart creation go to handleError.
     */
    private fun createCart(purchaseOption: PurchaseOption) {
        val cartManager: CartManager = PrivirelApplication.getInstance().cartManager
        cartManager.reset()
        listenToCartManager()
        // The final true argument is passed unchanged to CartManager.createCart. addCouponToCart
        // returns the same cart after asking CartManager to attach the option's coupon.
        val createCartAndAddCouponIfNeeded = cartManager
            .createCart(
                paymentDimensions, purchaseOption.cartCreationRequest,
                analyticsProductProperties,
                purchaseOption.serviceProduct,
                true)
            .map { cart: Cart -> addCouponToCart(cart, purchaseOption.coupon) }
            .subscribe({ cart: Cart? -> setCart(cart) }, { e: Throwable ->
                Utility.Log.e(TAG, "failed to create cart", e)
                handleError(e)
            })
        disposable.add(createCartAndAddCouponIfNeeded)
    }

    /**
     * Listens to cart updates and errors, and to purchase-completion notifications. Any previous
     * pair is removed from the composite first, so repeated calls leave one active pair.
     */
    private fun listenToCartManager() {
        val cartManager: CartManager = PrivirelApplication.getInstance().cartManager

        val disposables = Pair(
            cartManager.cartObservable().subscribe(::onCartUpdated, ::onCartError),
            cartManager.listen().subscribe(::onPurchaseCompleted)
        )

        cartManagerDisposables?.let { disposable.remove(it) }
        cartManagerDisposables = CompositeDisposable(disposables.first, disposables.second)
        disposable.add(cartManagerDisposables!!)
    }

    /**
     * Starts redeeming the code and, separately, listens for redeemed coupon ids. A failed redeem
     * shows the redeem_code_error message.
     */
    fun newCoupon(couponCode: String) {
        Analytics.event("Purchase", "new coupon").send()
        val redeemCouponDisposable: Disposable = PrivirelApplication.getInstance().couponProvider
            .redeemCouponCode(couponCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
            }, { e: Throwable ->
                Utility.Log.e(TAG, "Could not redeem coupon", e)
                setErrorMessage(R.string.redeem_code_error)
            })

        // Only onNext notifications carry a coupon id. Error and completion notifications are
        // ignored here.
        val couponRedeemedDisposable: Disposable = PrivirelApplication.getInstance().couponProvider
            .redeemedCoupons()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { notification: Notification<String> ->
                if (!notification.isOnNext) {
                    return@subscribe
                }
                setRedeemedCoupon(notification.value)
            }
        // Removing the old listener from the composite also disposes it, so it stops updating
        // redeemedCouponSubject.
        redeemedCouponsDisposable?.let { disposable.remove(it) }
        redeemedCouponsDisposable = couponRedeemedDisposable
        disposable.addAll(redeemCouponDisposable, couponRedeemedDisposable)
    }

    /**
     * A null coupon leaves the cart untouched. Otherwise an analytics event is sent and the coupon
     * is handed to CartManager.
     */
    private fun addCouponToCart(cart: Cart, coupon: Coupon?): Cart {
        val cartManager = PrivirelApplication.getInstance().cartManager
        coupon?.let {
            Analytics.event("User actions", "Use coupon").send()
            cartManager.addCouponToCart(it)
        }
        return cart
    }

    /**
     * Reads the current selection synchronously; blockingFirst does not wait because the
     * BehaviorSubject always holds a value. Without a selection it only logs.
     */
    fun doPurchase(activity: Activity,
                   method: PaymentMethod,
                   nonce: String?,
                   storeForFutureUse: Boolean) {
        val serviceProduct = selectedPurchaseOptionSubject.blockingFirst().orElse(null)?.serviceProduct
            ?: run {
                Utility.Log.e(TAG, "Selected option is null!")
                return
            }
        val cartManager: CartManager = PrivirelApplication.getInstance().cartManager
        // A purchasable with no entertainment service goes through the TVOD purchase call with
        // analytics. Everything else, including SVOD products, goes through purchaseService.
        if (serviceProduct.entertainmentService == null && serviceProduct is Purchasable) {
            cartManager.purchase(
                activity,
                analyticsProductProperties,
                serviceProduct,
                method,
                nonce,
                storeForFutureUse)
        } else {
            cartManager.purchaseService(
                activity,
                serviceProduct,
                method,
                nonce)
        }
    }

    /**
     * Called from CartManager.listen. Non-onNext notifications, errors and empty values all go to
     * onPurchaseError.
     */
    private fun onPurchaseCompleted(purchaseCompletedNotification: Notification<Optional<ServiceProduct>?>) {
        val error: Throwable? = purchaseCompletedNotification.error
        if (!purchaseCompletedNotification.isOnNext || error != null) {
            Utility.Log.e(TAG, "purchase error", error)
            onPurchaseError(purchaseCompletedNotification)
            return
        }
        // An onNext with an empty Optional is treated as a failure. onPurchaseError shows nothing
        // for it, because it only reports actual onError notifications.
        val serviceProduct = purchaseCompletedNotification.value?.orElse(null)
            ?: run {
                Utility.Log.e(TAG, "purchase error", error)
                onPurchaseError(purchaseCompletedNotification)
                return
            }
        // Clears the shared cart and the view definitions, and notifies listeners of the purchased
        // watchable, before updating the dialog state and publishing the completed product.
        val cartManager: CartManager = PrivirelApplication.getInstance().cartManager
        cartManager.reset()
        PrivirelApplication.getInstance().viewDefinitionManager.clear()
        EventBus.getDefault().post(PurchaseCompletedEvent(serviceProduct.relatedWatchableId))
        updateStateAfterPurchase(serviceProduct)
        setPurchaseCompleted(serviceProduct)
    }

    /**
     * Only onError notifications with an error reach handleError.
     */
    private fun onPurchaseError(purchaseCompletedNotification: Notification<Optional<ServiceProduct>?>) {
        purchaseCompletedNotification.error?.takeIf { purchaseCompletedNotification.isOnError }?.let(::handleError)
    }

    /**
     * A product with isViaplay true gives null, which the elvis turns into EVV_THANKS. Any other
     * product gives FINISH.
     */
    private fun updateStateAfterPurchase(purchasedEntitlement: ServiceProduct) {
        val newState: State = (if (purchasedEntitlement.isViaplay) {
            null
        } else {
            State.FINISH
        }) ?: State.EVV_THANKS
        setState(newState)
    }

    private fun onCartUpdated(cart: Cart?) {
        setCart(cart)
    }

    /**
     * A cart error clears the cart before showing the error, so the UI does not keep a stale cart.
     */
    private fun onCartError(error: Throwable?) {
        setCart(null)
        error?.let { handleError(it) }
    }

    /**
     * Maps failures to UI messages. An HTTP error that PurchaseError recognises as a geo block
     * opens that dialog instead of a message.
     */
    private fun handleError(e: Throwable) {
        when (e) {
            is HttpException -> {
                val geoBlockErrorBuilder = PurchaseError.handleGeoBlockError(e)
                if (geoBlockErrorBuilder != null) {
                    setGeoBlockErrorDialog(geoBlockErrorBuilder)
                } else {
                    setErrorMessage(
                        if (e.code() == 401) {
                            TvodPurchaseHelper.PurchaseError.InvalidPinCode
                        } else {
                            TvodPurchaseHelper.PurchaseError.Unknown
                        })
                }
            }
            else -> {
                // A non-HTTP error whose message is exactly "redirect_payment_error" maps to
                // CreditCardPaymentError, and anything else to Unknown.
                setErrorMessage(
                    if ("redirect_payment_error" == e.message) {
                        TvodPurchaseHelper.PurchaseError.CreditCardPaymentError
                    } else {
                        TvodPurchaseHelper.PurchaseError.Unknown
                    })
            }
        }
    }

    /**
     * Converts the purchase error to a string resource id through TvodPurchaseHelper and publishes
     * it.
     */
    fun setErrorMessage(error: TvodPurchaseHelper.PurchaseError) {
        setErrorMessage(TvodPurchaseHelper.getErrorMessage(error))
    }

    /**
     * Closing the geo-block dialog also drops the selection and cart, returning the user to option
     * selection.
     */
    fun geoBlockErrorDismissed() {
        setGeoBlockErrorDialog(null)
        purchaseOptionUnselected()
    }

    fun clearError() {
        setErrorMessage(null)
        setGeoBlockErrorDialog(null)
    }

    /**
     * From selection, back closes the dialog; from confirmation, it returns to selection. From
     * EVV_THANKS or FINISH it ends in FINISH.
     */
    fun backPressed() {
        setState(
            when (currentState) {
                State.PURCHASE_OPTION_SELECTION -> State.FINISH
                State.PURCHASE_CONFIRM -> State.PURCHASE_OPTION_SELECTION
                else -> State.FINISH
            })
    }

    /**
     * Disposes every subscription held by this model. The shared CartManager itself is not reset
     * here.
     */
    override fun onCleared() {
        super.onCleared()
        disposable.clear()
    }
}
