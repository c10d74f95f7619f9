package privirel.ng.hal;

import java.io.Serializable;

/**
 * The "page" object of a paged HAL resource. The number is zero-based.
 */
public class Page implements Serializable {
    private int size;
    private long totalElements;
    private int totalPages;
    private int number;

    public int getSize() {
        return size;
    }

    public long getTotalElements() {
        return totalElements;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public int getNumber() {
        return number;
    }
}
