package com.misalor.nuts.database.entities;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.ForeignKey;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

/**
 * One state row per product: the primary key is the product_id that also refers to Product, so
 * deleting the product cascades and removes its state.
 */
@Entity(tableName = "product_state",
        foreignKeys = @ForeignKey(
                            entity = Product.class,
                            parentColumns = "product_id",
                            childColumns = "product_id",
                            onDelete = ForeignKey.CASCADE
        ),
        indices = { @Index("product_id"),  }
)
public class ProductState {
    // Shares its value with Product.product_id, which makes this table one-to-one with products.
    @PrimaryKey
    @ColumnInfo(name = "product_id")
    @NonNull
    public String productId;

    @ColumnInfo(name = "product_name")
    public String productName;

    @ColumnInfo(name = "display_func_name")
    public String displayFuncName;

    @ColumnInfo(name = "display_html")
    public String displayHtml;

    public ProductState(String productId, String productName, String displayFuncName, String displayHtml) {
        this.productId = productId;
        this.productName = productName;
        this.displayFuncName = displayFuncName;
        this.displayHtml = displayHtml;
    }
    // Changes the display data without touching the key, so the row can be updated in place.
    public void setProductState( String productName, String displayFuncName, String displayHtml) {
        this.productName = productName;
        this.displayFuncName = displayFuncName;
        this.displayHtml = displayHtml;
    }

    @Override
    public String toString() {
        return "ProductState{" +
                "productId='" + productId + '\'' +
                ", productName='" + productName + '\'' +
                ", displayFuncName='" + displayFuncName + '\'' +
                ", displayHtml='" + displayHtml + '\'' +
                '}';
    }
}
