package privirel.ng.data;

import java.io.Serializable;

/**
 * A coupon of the user that can be put into a cart. Coupons are equal when their ids are.
 */
public class Coupon implements Serializable {
    private long id;
    private Double price;

    public long getId() {
        return id;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Coupon && ((Coupon) o).id == id);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
