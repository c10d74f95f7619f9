/*
 * Keeps the user's coupon list in memory and publishes it through a replaying subject. Redeemed
 * codes are announced on a separate subject that does not replay. Reading coupons starts a server
 * fetch, and redeeming a code refetches the list afterwards. CartManager calls removeCoupon to
 * drop a used coupon locally. reset ends both streams and starts fresh ones, so listeners must
 * subscribe again.
 */
package privirel.ng.mediamorph;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Notification;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import privirel.ng.data.Coupon;

public class CouponProvider {

    private List<Coupon> coupons;

    /**
     * The initializer makes the field and the subject's first value the same list instance.
     */
    private BehaviorSubject<List<Coupon>> couponSubject = BehaviorSubject.createDefault(coupons = new ArrayList<>());
    private PublishSubject<Notification<String>> redeemedSubject = PublishSubject.create();

    private CompositeDisposable disposables = new CompositeDisposable();

    public void reset() {
        disposables.dispose();
        disposables = new CompositeDisposable();
        this.coupons = new ArrayList<>();

        couponSubject.onComplete();
        couponSubject = BehaviorSubject.createDefault(new ArrayList<>());
        redeemedSubject.onComplete();
        redeemedSubject = PublishSubject.create();
    }

    public Observable<List<Coupon>> getCoupons() {
        // Every call starts a new fetch. The returned subject first replays the current list, then
        // the fetched one. A failed fetch publishes an empty list instead of an error.
        disposables.add(PrivirelApplication.getInstance().
                getUserAccountApi().getCoupons()
                .onErrorReturnItem(new ArrayList<Coupon>())
                .subscribe(coupons1 -> {
                    this.coupons = new ArrayList<>(coupons1);
                    couponSubject.onNext(this.coupons);
                }));
        return couponSubject;
    }

    /**
     * Nothing runs until the caller subscribes. The analytics event, the refetch and the redeemed
     * announcement happen only after the redeem request completes.
     */
    public Completable redeemCouponCode(String couponCode) {
        return PrivirelApplication.getInstance().getUserAccountApi().redeemCoupon(couponCode)
                .andThen(Single.defer(() -> {
                    // Only the first two characters are reported; for example, code AB1234 is
                    // labelled AB, and shorter or null codes send no event.
                    if (couponCode != null && couponCode.length() >= 2) {
                        String prefix = couponCode.substring(0, 2);
                        Analytics.event("VOD renting", "redeem code").label(prefix).send();
                    }
                    return PrivirelApplication.getInstance().getUserAccountApi().getCoupons()
                            .observeOn(AndroidSchedulers.mainThread()).delaySubscription(0, TimeUnit.MILLISECONDS);
                }))
                .doOnSuccess(coupons1 -> {
                    this.coupons = new ArrayList<>(coupons1);
                    couponSubject.onNext(this.coupons);
                    redeemedSubject.onNext(Notification.createOnNext(couponCode));
                })
                .flatMapCompletable(coupons2 -> Completable.complete())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public void removeCoupon(Coupon coupon) {
        if (coupon != null) {
            // Removal uses Coupon equality and changes only the local list. The same list instance
            // is published again, so holders of it see the change.
            coupons.remove(coupon);
            couponSubject.onNext(coupons);
        }
    }

    public Observable<Notification<String>> redeemedCoupons() {
        return redeemedSubject;
    }

}
