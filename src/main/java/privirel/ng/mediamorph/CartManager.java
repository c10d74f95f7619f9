/*
 * Drives one checkout at a time. A cart is created or reused, coupons are adjusted on it, and then
 * payment is made by PIN code, one-click or a browser redirect. The current cart, the analytics
 * dimensions and the redirect context are kept in fields between calls, so createCart must run
 * before any purchase. Purchase outcomes go out on a replaying subject as Notification values, so
 * a failure does not end the stream. Cart updates go out on a second subject, which an error does
 * end. Every step also reports e-commerce analytics events.
 */
package privirel.ng.mediamorph;

import android.app.Activity;
import android.content.Context;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;
import com.welvofen.privirel.ng.analytics.CustomDimension;
import com.welvofen.privirel.ng.analytics.FirebaseAnalyticsHelper;
import com.welvofen.privirel.ng.analytics.ProductProperties;
import com.welvofen.privirel.ng.model.ActivityUtil;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Notification;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.Map;
import java.util.Optional;

import retrofit2.HttpException;

import privirel.model.Utility;
import privirel.ng.data.Coupon;
import privirel.ng.mediamorph.data.Cart;
import privirel.ng.mediamorph.data.CartCreationRequest;
import privirel.ng.mediamorph.data.InvoicePayment;
import privirel.ng.mediamorph.data.PaymentMethod;
import privirel.ng.mediamorph.data.Purchasable;
import privirel.ng.mediamorph.data.PurchaseError;
import privirel.ng.mediamorph.data.Redirect;
import privirel.ng.mediamorph.data.RedirectPayment;
import privirel.ng.mediamorph.data.ServiceProduct;

public class CartManager {

    private static final String TAG = CartManager.class.getSimpleName();

    /**
     * The cart in use for checkout. It is null until createCart succeeds, after a failed creation,
     * and after reset; purchase paths reject a null cart.
     */
    private Cart cart = null;

    /**
     * Replays the latest purchase outcome to new listeners. Errors are wrapped in Notification and
     * sent with onNext, so the subject stays open for later purchases.
     */
    private BehaviorSubject<Notification<Optional<ServiceProduct>>> purchaseSubject = BehaviorSubject.create();
    private BehaviorSubject<Cart> cartSubject = BehaviorSubject.create();

    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Stored by createCart and added to the checkout, success and failure events later in the same
     * flow.
     */
    private Map<CustomDimension, String> paymentDimensions;

    /**
     * These three fields carry the purchase context across the browser round trip, from
     * makeRedirectPayment to redirectPurchaseSuccess.
     */
    private PaymentMethod redirectPaymentMethod;
    private ProductProperties redirectProductProperties;
    private ServiceProduct redirectPurchasedPurchasable;

    public void reset() {
        // Disposing cancels in-flight cart and payment requests so their callbacks cannot touch
        // the new state. Old purchase listeners are completed, while the old cart subject is just
        // replaced.
        disposables.dispose();
        disposables = new CompositeDisposable();
        purchaseSubject.onComplete();
        purchaseSubject = BehaviorSubject.create();
        cartSubject = BehaviorSubject.create();
        paymentDimensions = null;
        cart = null;
    }

    /**
     * Get this instance to listen to cart activities
     *
     * @return onError will be sent if purchase fails
     *         onNext with "Optional.of()" means success
     *         onNext with "Optional.empty" means user cancelled the purchase
     */
    public Observable<Notification<Optional<ServiceProduct>>> listen() {
        return purchaseSubject;
    }

    public Single<Cart> createCart(Map<CustomDimension, String> paymentDimensions, CartCreationRequest cartCreationRequest,
                                   ProductProperties product,
                                   ServiceProduct properties, boolean suppressIfEmpty) {
        // The dimensions must be stored before the request, because the checkout and result events
        // read them later.
        this.paymentDimensions = paymentDimensions;

        Analytics.Event event = Analytics.event("e-commerce", "add-to-cart");
        event = AnalyticsHelpers.addDimensions(event, paymentDimensions);
        event = event.addProduct(AnalyticsHelpers.createProduct(product, properties));
        event = event.setProductAction(new ProductAction("add"));
        event = event.set("&cs", AnalyticsHelpers.getCampaignSource()).set("&cm", AnalyticsHelpers.getCampaignMedium());
        PrivirelApplication app = PrivirelApplication.getInstance();
        //noinspection unchecked
        event.setAdditionalTracker(app.getECommerceTracker()).send();

        // suppressIfEmpty is false here unless the caller asks otherwise, so an existing cart is
        // returned without a new request.
        return createCart(cartCreationRequest.getCart(), suppressIfEmpty);
    }

    public Single<Cart> createCart(Single<Cart> completable, boolean suppressIfEmpty) {
        // With suppressIfEmpty true, a cached cart is ignored and a new one is always requested.
        if (cart != null && !suppressIfEmpty) {
            return Single.just(cart);
        }

        // The inner subscription is held in disposables, not in the emitter, so the request keeps
        // running even if the caller disposes. The isDisposed checks then skip emitting to a
        // caller that has gone.
        return Single.create(emitter -> disposables.add(completable.subscribe(newCart -> {
            // The field is set before anyone is notified, so subscribers that call back into this
            // class see the new cart.
            cart = newCart;
            if (!emitter.isDisposed()) emitter.onSuccess(newCart);
            cartSubject.onNext(newCart);
        }, e -> {
            cart = null;
            if (!emitter.isDisposed()) emitter.onError(e);
            // onError ends cartSubject; later cart updates reach no one until reset creates a new
            // subject.
            cartSubject.onError(e);
        })));
    }

    public Single<Cart> addCouponToCart(Cart cart, Coupon coupon) {
        if (cart == null) return Single.error(new IllegalArgumentException("Cart is null"));
        if (coupon == null) return Single.just(cart);
        // At most one coupon is kept. When the coupon is absent, every existing coupon is first
        // removed from the stored cart and then the new one is added. A coupon already in the cart
        // returns the cart unchanged.
        if (Utility.isEmpty(cart.getCoupons()) || !cart.getCoupons().contains(coupon)) {
            return doRemoveCouponsFromCart().flatMap(cartWithoutCoupons -> {
                // The stored cart is updated after the removal too, so state stays correct if
                // adding the coupon fails.
                this.cart = cartWithoutCoupons;
                return PrivirelApplication.getInstance().getUserAccountApi().addCoupon(cartWithoutCoupons.getCartId(), coupon.getId());
            }).doOnSuccess(cartWithCoupon -> {
                this.cart = cartWithCoupon;
                cartSubject.onNext(cartWithCoupon);
            });
        }
        return Single.just(cart);
    }

    public boolean addCouponToCart(Coupon coupon) {
        // Returns true only when a request was started. It returns false when there is no cart,
        // the coupon is null, or the coupon is already present.
        if (cart == null || coupon == null) return false;

        if (Utility.isEmpty(cart.getCoupons()) || !cart.getCoupons().contains(coupon)) {
            // The success value is ignored because the Single's doOnSuccess already stores the
            // cart and publishes it; failures end cartSubject.
            addCouponToCart(this.cart, coupon).subscribe(aBoolean -> {
            }, e -> {
                cartSubject.onError(e);
            });
            return true;
        } else {
            return false;
        }
    }

    public Observable<Cart> cartObservable() {
        return cartSubject;
    }

    private Single<Cart> doRemoveCouponsFromCart() {
        // Works on the stored cart, not on a cart passed by the caller.
        if (cart == null) return Single.error(new Throwable("Missing cart"));
        if (Utility.isEmpty(cart.getCoupons())) {
            return Single.just(cart);
        }

        UserAccountAPI userAccountAPI = PrivirelApplication.getInstance().getUserAccountApi();

        // Removal requests are merged and may overlap. The cart kept is the one returned by the
        // request that finishes last, and the default applies only to an empty list, which is
        // handled above.
        return Observable.fromIterable(cart.getCoupons()).flatMapSingle(coupon -> userAccountAPI.removeCoupon(cart.getCartId(),
                coupon.getId())).last(cart);
    }


    /**
     * Purchases a service product for the current cart. Carts with coupons are rejected.
     */
    public void purchaseService(Activity activity, ServiceProduct forProduct,
                                PaymentMethod paymentMethod, String pinCode
    ) {
        // Validation failures are sent as error Notifications on the purchase subject, not thrown,
        // so callers only learn of them through listen().
        if (cart == null || paymentMethod == null) {
            purchaseSubject.onNext(Notification.createOnError(new NullPointerException("no cart or payment method")));
            return;
        }

        if (!Utility.isEmpty(cart.getCoupons())) {
            purchaseSubject.onNext(Notification.createOnError(new IllegalArgumentException("coupons not supported")));
            return;
        }

        // No ProductProperties are passed, so doAnalytics skips reporting unless the product is a
        // subscription product.
        doPurchase(activity, null, forProduct, paymentMethod, pinCode, false);
    }

    public void purchase(Context context, ProductProperties product,
                         Purchasable forPurchasable, PaymentMethod paymentMethod,
                         String pinCode) {
        purchase(context, product, forPurchasable, paymentMethod, pinCode, false);
    }

    public void purchase(Context context, ProductProperties product,
                         Purchasable forPurchasable, PaymentMethod paymentMethod,
                         String pinCode, boolean saveCreditCard) {
        if (cart == null || paymentMethod == null) {
            purchaseSubject.onNext(Notification.createOnError(new NullPointerException("no cart or payment method")));
            return;
        }

        // Up to one coupon is allowed; for example, a cart with two coupons is rejected before any
        // checkout event is sent.
        if (!Utility.isEmpty(cart.getCoupons()) && cart.getCoupons().size() > 1) {
            purchaseSubject.onNext(Notification.createOnError(new IllegalArgumentException("too many coupons in cart")));
            return;
        }

        doPurchase(context, product, forPurchasable, paymentMethod, pinCode, saveCreditCard);
    }


    private void doPurchase(Context context, ProductProperties productProperties,
                            ServiceProduct forProduct,
                            PaymentMethod paymentMethod, String pinCode, boolean saveCreditCard) {
        PaymentMethod.PaymentMethodType paymentMethodType = paymentMethod.getPaymentMethodType();

        // Only the first coupon is reported and later cleared; purchase has already limited the
        // cart to one.
        Coupon coupon = Utility.isEmpty(cart.getCoupons()) ? null : cart.getCoupons().get(0);

        // The checkout event is sent before the payment type is checked, so it is recorded even
        // for payment types that are then rejected.
        Analytics.Event event = Analytics.event("e-commerce", "checkout");
        event = AnalyticsHelpers.addDimensions(event, paymentDimensions);
        event = event.label(convertPaymentMethodName(paymentMethod));
        event = event.addProduct(AnalyticsHelpers.createProduct(productProperties,
                forProduct));
        event = event.setProductAction(new ProductAction("checkout"));
        event = event.set("&cs", AnalyticsHelpers.getCampaignSource()).set("&cm", AnalyticsHelpers.getCampaignMedium());
        PrivirelApplication app = PrivirelApplication.getInstance();
        //noinspection unchecked
        event.setAdditionalTracker(app.getECommerceTracker()).send();

        if (paymentMethodType == null) {
            doAnalytics(productProperties, forProduct, paymentMethod, false, coupon, "unknown-payment-method");
            purchaseSubject.onNext(Notification.createOnError(new Throwable("Unknown payment method")));
        } else switch (paymentMethodType) {
            // pinCode and oneClick finish in one request. redirect finishes later through the
            // redirectPurchase callbacks. Any other type fails at once.
            case pinCode:
            case oneClick:
                makeDirectPayment(productProperties, forProduct, paymentMethod, pinCode, coupon);
                break;
            case redirect:
                makeRedirectPayment(context, productProperties, forProduct, paymentMethod, coupon, saveCreditCard);
                break;
            default:
                doAnalytics(productProperties, forProduct, paymentMethod, false, coupon, "unknown-payment-method");
                purchaseSubject.onNext(Notification.createOnError(new Throwable("Unknown payment method")));
        }
    }

    private void makeDirectPayment(ProductProperties product, ServiceProduct forProduct,
                                   PaymentMethod paymentMethod, String pinCode, Coupon coupon) {
        UserAccountAPI api = PrivirelApplication.getInstance().getUserAccountApi();

        // A PIN payment sends the code in an InvoicePayment body; a one-click payment needs only
        // the cart and gateway ids.
        Completable pinPaymentSingle = paymentMethod.getPaymentMethodType() == PaymentMethod.PaymentMethodType.pinCode ?
                api.makePinCodePayment(cart.getCartId(), paymentMethod.getPaymentGatewayId(), new InvoicePayment(pinCode)) :
                api.makeOneClickPayment(cart.getCartId(), paymentMethod.getPaymentGatewayId());

        disposables.add(pinPaymentSingle.subscribe(() -> {
            Utility.Log.v(TAG, "purchase: done");
            // The used coupon is dropped from the local coupon list once the payment succeeds.
            if (coupon != null)
                PrivirelApplication.getInstance().getCouponProvider().removeCoupon(coupon);
            doAnalytics(product, forProduct, paymentMethod, true, coupon, null);
            purchaseSubject.onNext(Notification.createOnNext(Optional.of(forProduct)));
        }, e -> {
            Utility.Log.e(TAG, "doMediaMorphPurchase: failed");
            doAnalytics(product, forProduct, paymentMethod, false, coupon, determineError(e));
            purchaseSubject.onNext(Notification.createOnError(e));
        }));
    }

    /**
     * Turns a payment failure into an analytics label. A 401 gives invalid-pin-code. Other HTTP
     * errors give geo-blocked only when the parsed body type is GEO_BLOCKED. A non-HTTP error
     * whose message equals the one built in redirectPurchaseError gives redirect-payment-error.
     * Everything else, such as a 500 with an unparseable body, gives unknown.
     */
    private String determineError(Throwable e) {
        if (e instanceof HttpException) {
            if (((HttpException) e).code() == 401) {
                return "invalid-pin-code";
            } else {
                PurchaseError parsedError = PurchaseError.parseThrowable(e);
                if (parsedError != null && "GEO_BLOCKED".equals(parsedError.getType())) {
                    return "geo-blocked";
                }
            }
        } else if ("redirect_payment_error".equals(e.getMessage())) {
            return "redirect-payment-error";
        }
        return "unknown";
    }

    private void makeRedirectPayment(Context context, ProductProperties product,
                                     ServiceProduct forProduct,
                                     PaymentMethod paymentMethod, Coupon coupon, boolean saveCreditCard) {
        UserAccountAPI api = PrivirelApplication.getInstance().getUserAccountApi();
        // The three app-scheme URLs tell the payment page where to return on cancel, error and
        // success; saveCreditCard is forwarded as given.
        Single<Redirect> redirectRequest = api.makeRedirectPayment(paymentMethod.getPaymentUrl(), new RedirectPayment(
                "x-elisaviihde://payment-return/cancel",
                "x-elisaviihde://payment-return/error",
                "x-elisaviihde://payment-return/success",
                saveCreditCard
        ));

        // Success here only means the payment page was obtained. The context is saved for
        // redirectPurchaseSuccess, and no purchase outcome is sent until one of the
        // redirectPurchase methods is called.
        disposables.add(redirectRequest.subscribe(redirect -> {
            redirectProductProperties = product;
            redirectPurchasedPurchasable = forProduct;
            redirectPaymentMethod = paymentMethod;
            ActivityUtil.openUrlToWebView(context, redirect.getRedirectUrl());
        }, e -> {
            Utility.Log.e(TAG, "doMediaMorphPurchase: failed");
            // The failure label is null here, unlike the direct path, which uses determineError.
            doAnalytics(product, forProduct, paymentMethod, false, coupon, null);
            redirectProductProperties = null;
            redirectPurchasedPurchasable = null;
            redirectPaymentMethod = null;
            purchaseSubject.onNext(Notification.createOnError(e));
        }));
    }

    public void redirectPurchaseSuccess() {
        Utility.Log.v(TAG, "purchase: done");
        // Without a cart, nothing is sent, so a redirect result that arrives after reset is
        // ignored.
        if (cart != null) {
            Coupon coupon = Utility.isEmpty(cart.getCoupons()) ? null : cart.getCoupons().get(0);
            if (coupon != null)
                PrivirelApplication.getInstance().getCouponProvider().removeCoupon(coupon);
            // The outcome is sent before the analytics, and its value is the purchasable saved
            // when the redirect started.
            purchaseSubject.onNext(Notification.createOnNext(Optional.of(redirectPurchasedPurchasable)));
            // Analytics runs only when the redirect context was saved; clearing it keeps a
            // repeated success call from reporting the purchase twice.
            if (redirectProductProperties != null && redirectPurchasedPurchasable != null) {
                doAnalytics(redirectProductProperties, redirectPurchasedPurchasable, redirectPaymentMethod, true, coupon, null);
                redirectProductProperties = null;
                redirectPurchasedPurchasable = null;
            }
        }
    }

    public void redirectPurchaseCancelled() {
        if (cart != null)
            purchaseSubject.onNext(Notification.createOnNext(Optional.empty()));
    }

    public void redirectPurchaseError() {
        if (cart != null)
            purchaseSubject.onNext(Notification.createOnError(new Throwable("redirect_payment_error")));
    }

    private void doAnalytics(ProductProperties product, ServiceProduct forProduct,
                             PaymentMethod paymentMethod, boolean success, Coupon coupon, String error) {
        // Skips reporting when there is no cart or product. A non-subscription product also needs
        // its ProductProperties, which are used for the rental name and id below.
        if (cart == null || forProduct == null || !forProduct.isSubscriptionProduct() && product == null) {
            return;
        }
        if (success) {
            Product p = AnalyticsHelpers.createProduct(product, forProduct);
            ProductAction action;
            // Non-subscription products are reported as rentals. The transaction comes from the
            // cart price and coupon, and a coupon use gets its own event. Subscription products
            // are reported as orders labelled with their entertainment service.
            if (!forProduct.isSubscriptionProduct()) {
                Analytics.queueCustomDimension(CustomDimension.RENTED, "true");
                action = AnalyticsHelpers.createTransaction(cart.getPrice(), coupon);

                FirebaseAnalyticsHelper.logRentEvent(product.getName(), product.getId());
                if (coupon != null)
                    Analytics.event("VOD renting", "use coupon").label("success").send();
            } else {
                Analytics.event("User actions", "Order product").label(forProduct.getEntertainmentService()).send();
                action = AnalyticsHelpers.createTransaction(forProduct, cart.getPrice());

                FirebaseAnalyticsHelper.logProductPurchaseEvent(forProduct.getEntertainmentService());
            }
            Analytics.Event event = Analytics.event("e-commerce", "purchase-successful");
            event = AnalyticsHelpers.addDimensions(event, paymentDimensions);
            event = event.label(convertPaymentMethodName(paymentMethod));
            event = event.addProduct(p);
            event = event.setProductAction(action);
            event = event.set("&cs", AnalyticsHelpers.getCampaignSource()).set("&cm", AnalyticsHelpers.getCampaignMedium());
            PrivirelApplication app = PrivirelApplication.getInstance();
            //noinspection unchecked
            event.setAdditionalTracker(app.getECommerceTracker()).send();
        } else {
            Analytics.Event event = Analytics.event("e-commerce", "purchase-failed").label(error);
            event = AnalyticsHelpers.addDimensions(event, paymentDimensions);
            event.send();
        }
    }

    private String convertPaymentMethodName(PaymentMethod paymentType) {
        if (paymentType == null) return null;

        // Labels come from getPaymentType, not getPaymentMethodType. Both credit card kinds share
        // one label, and types not listed give a null label.
        switch (paymentType.getPaymentType()) {
            case free:
                return "free";
            case admin:
                return "admin";
            case invoice:
                return "invoice";
            case creditCardAgreement:
            case creditCard:
                return "credit-card";
        }

        return null;
    }

}
