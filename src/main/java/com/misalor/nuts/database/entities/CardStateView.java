package com.misalor.nuts.database.entities;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

/**
 * The state a dashboard card shows for one product (cardState, a JSON text).
 */
@Entity(tableName = "card_state_view")
public class CardStateView {
    /**
     * Primary key: at most one card state per id.
     */
    @PrimaryKey
    @NonNull
    public String id = "";
    public String cardState;
    public String size;
}
