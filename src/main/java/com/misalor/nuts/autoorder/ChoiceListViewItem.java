package com.misalor.nuts.autoorder;

/**
 * Plain holder for a two-line list row; both texts stay null until set.
 */
public class ChoiceListViewItem {

    private String text1;
    private String text2;

    public void setText1(String text1){
        this.text1 = text1;
    }

    public void setText2(String text2){
        this.text2 = text2;
    }

    public String getText1(){
        return this.text1;
    }

    public String getText2(){
        return this.text2;
    }
}
