package com.misalor.nuts.database.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Query;

import com.misalor.nuts.database.entities.CountryAndLang;

import java.util.List;

@Dao
public abstract class CountryAndLangDao implements BaseDao<CountryAndLang> {
    /**
     * No ORDER BY, so the rows come in whatever order SQLite returns them.
     */
    @Query("SELECT * FROM country_and_lang")
    public abstract List<CountryAndLang> getAll();

    /**
     * Removes every row of the table.
     */
    @Query("DELETE FROM country_and_lang")
    public abstract void deleteAll();
}
