/*
 * Holds one page of coupon records: a list of nested ListsBean entries plus the current and total
 * page numbers. It has plain getters and setters and no validation or other logic. Callers fill it
 * through the setters and read it back through the getters, and nothing checks that now_page stays
 * within total_page.
 */
package com.valnonor.sdk.domain;

import java.util.List;

public class MyCouponResult {

    /**
     * Stored and returned as the same reference, so a change a caller makes to the list is seen by
     * every later getLists call. It is null until setLists is called.
     */
    private List<ListsBean> lists;
    /**
     * Both page counters default to 0 until they are set, so an object that was never filled reads
     * as page 0 of 0.
     */
    private int now_page;
    private int total_page;

    public List<ListsBean> getLists() {
        return lists;
    }

    public int getNow_page() {
        return now_page;
    }

    public int getTotal_page() {
        return total_page;
    }

    public void setLists(List<ListsBean> lists) {
        this.lists = lists;
    }

    public void setNow_page(int now_page) {
        this.now_page = now_page;
    }

    public void setTotal_page(int total_page) {
        this.total_page = total_page;
    }

    /**
     * One coupon entry whose fields are each set and read on their own. cid, id and gid are int,
     * and every other value, including the money amounts, the times and is_get, is kept as a
     * String, so any parsing or comparing is left to the caller.
     */
    public static class ListsBean {

        private String agent;
        private int cid;
        private int id;
        private String coupon_name;
        private int gid;
        private String end_time;
        private String is_get;
        private String gamename;
        private String pic1;
        private String coupon_money;
        private String time;
        private String pay_money;
        private String start_time;

        public String getAgent() {
            return agent;
        }

        public int getCid() {
            return cid;
        }

        public int getId() {
            return id;
        }

        public String getCoupon_name() {
            return coupon_name;
        }

        public int getGid() {
            return gid;
        }

        public String getEnd_time() {
            return end_time;
        }

        public String getIs_get() {
            return is_get;
        }

        public String getGamename() {
            return gamename;
        }

        public String getPic1() {
            return pic1;
        }

        public String getCoupon_money() {
            return coupon_money;
        }

        public String getTime() {
            return time;
        }

        public String getPay_money() {
            return pay_money;
        }

        public String getStart_time() {
            return start_time;
        }

        public void setAgent(String agent) {
            this.agent = agent;
        }

        public void setCid(int cid) {
            this.cid = cid;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setCoupon_name(String coupon_name) {
            this.coupon_name = coupon_name;
        }

        public void setGid(int gid) {
            this.gid = gid;
        }

        public void setEnd_time(String end_time) {
            this.end_time = end_time;
        }

        public void setIs_get(String is_get) {
            this.is_get = is_get;
        }

        public void setGamename(String gamename) {
            this.gamename = gamename;
        }

        public void setPic1(String pic1) {
            this.pic1 = pic1;
        }

        public void setCoupon_money(String coupon_money) {
            this.coupon_money = coupon_money;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public void setPay_money(String pay_money) {
            this.pay_money = pay_money;
        }

        public void setStart_time(String start_time) {
            this.start_time = start_time;
        }
    }
}
