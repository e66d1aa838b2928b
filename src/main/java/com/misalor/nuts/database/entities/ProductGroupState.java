package com.misalor.nuts.database.entities;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.ForeignKey;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;

/**
 * Each row belongs to a ProductGroup through group_id; deleting that group cascades and removes
 * its state rows. The index on group_id keeps the foreign-key lookups from scanning the whole
 * table.
 */
@Entity(tableName = "product_group_state",
        foreignKeys = @ForeignKey(
                            entity = ProductGroup.class,
                            parentColumns = "group_id",
                            childColumns = "group_id",
                            onDelete = ForeignKey.CASCADE
        ),
        indices = { @Index("group_id"),  }
)
public class ProductGroupState {

    // Room assigns the id on insert while it is still 0, so several state rows may share one
    // group_id.
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "group_id")
    public String group_id;

    @ColumnInfo(name = "product_name")
    public String productName;

    @ColumnInfo(name = "display_func_name")
    public String displayFuncName;

    @ColumnInfo(name = "display_html")
    public String displayHtml;

    public ProductGroupState(String group_id, String productName, String displayFuncName, String displayHtml) {
        this.group_id = group_id;
        this.productName = productName;
        this.displayFuncName = displayFuncName;
        this.displayHtml = displayHtml;
    }
    // Replaces the three display fields but leaves id and group_id as they are, so the row keeps
    // its identity and parent.
    public void setProductGroupState( String productName, String displayFuncName, String displayHtml) {
        this.productName = productName;
        this.displayFuncName = displayFuncName;
        this.displayHtml = displayHtml;
    }

    @Override
    public String toString() {
        // Builds JSON-like text without escaping, so a quote inside displayHtml or another value
        // yields output that no JSON parser accepts.
        return "{" +
                "\"ProductGroupState\":{" +
                "\"id\":\"" + id + "\"" +
                ", \"group_id\":\"" + group_id + "\"" +
                ", \"productName\":\"" + productName + "\"" +
                ", \"displayFuncName\":\"" + displayFuncName + "\"" +
                ", \"displayHtml\":\"" + displayHtml + "\"" +
                "}" +
                "}";
    }
}
