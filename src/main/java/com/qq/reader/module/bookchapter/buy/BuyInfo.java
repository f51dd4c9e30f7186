/*
 * Fixed snapshot of a book's price and offers, read once from a JSON object. Each field falls back
 * to a default when its key is missing or not convertible, so absent keys never make construction
 * fail. Only isLimitFree() changes over time, because it reads the clock.
 */
package com.qq.reader.module.bookchapter.buy;

import org.json.JSONObject;

/**
 * Price and offers of a book, from the "buyinfo" object of the book server's chapter list:
 * {price, discount (percent, >= 100 = none), discountmsg, promotionprice, promotionmsg, deductionprice,
 * limitfreeendtime, subscription, rentprice, rentdays (0 = not for rent), author {id, name, avatar}}.
 */
public class BuyInfo {

    /**
     * Author part of the offer. A missing author object gives empty strings rather than nulls.
     */
    public static class Author {
        private final String id;
        private final String avatar;

        Author(JSONObject o) {
            id = o == null ? "" : o.optString("id", "");
            avatar = o == null ? "" : o.optString("avatar", "");
        }

        public String getAuthorId() {
            return id;
        }

        public String getAvatarUrl() {
            return avatar;
        }
    }

    private final int price;
    private final int discount;
    private final String discountMsg;
    private final int promotionPrice;
    private final String promotionMsg;
    private final int deductionPrice;
    private final long limitFreeEndTime;
    private final boolean subscription;
    private final int rentPrice;
    private final int rentDays;
    private final Author author;

    public BuyInfo(JSONObject o) {
        price = o.optInt("price", 0);
        // Defaults to 100, so an absent key means no discount.
        discount = o.optInt("discount", 100);
        discountMsg = o.optString("discountmsg", "");
        promotionPrice = o.optInt("promotionprice", 0);
        promotionMsg = o.optString("promotionmsg", "");
        deductionPrice = o.optInt("deductionprice", 0);
        limitFreeEndTime = o.optLong("limitfreeendtime", 0L);
        subscription = o.optBoolean("subscription", false);
        rentPrice = o.optInt("rentprice", 0);
        rentDays = o.optInt("rentdays", 0);
        // optJSONObject() gives null for an absent key, which Author turns into empty values.
        author = new Author(o.optJSONObject("author"));
    }

    public long getLimitFreeEndTime() {
        return limitFreeEndTime;
    }

    /** Free to read until getLimitFreeEndTime(). */
    public boolean isLimitFree() {
        // Evaluated against the clock on each call. The default 0 is never free; an end time 1000
        // ms ahead gives true now and false a second later.
        return limitFreeEndTime > System.currentTimeMillis();
    }

    /** Serial book sold by subscription (each new chapter bought as it comes). */
    public boolean isSubscription() {
        return subscription;
    }

    public int getPrice() {
        return price;
    }

    public int getDiscount() {
        return discount;
    }

    public String getDiscountMsg() {
        return discountMsg;
    }

    public int getPromotionPrice() {
        return promotionPrice;
    }

    public String getPromotionMsg() {
        return promotionMsg;
    }

    /** > 0: the price after a deduction offer. */
    public int getDeductionPrice() {
        return deductionPrice;
    }

    public int getRentPrice() {
        return rentPrice;
    }

    public int getRentDays() {
        return rentDays;
    }

    public Author getAuthor() {
        return author;
    }
}
