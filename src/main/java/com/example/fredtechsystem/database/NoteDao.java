package com.example.fredtechsystem.database;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface NoteDao {
    @Insert long insert(NoteEntity n);

    /**
     * Soft-deleted notes stay in the table and are filtered out here; the most recently updated
     * come first.
     */
    @Query("SELECT * FROM notes WHERE userEmail=:u AND deleted = 0 ORDER BY updatedAt DESC")
    LiveData<List<NoteEntity>> observeActive(String u);

    /**
     * Scoped by user, so another user's id returns null.
     */
    @Query("SELECT * FROM notes WHERE userEmail=:u AND id=:id")
    NoteEntity byId(String u, long id);

    /**
     * Matches by primary key only, not by user.
     */
    @Update void update(NoteEntity n);

    /** Borrado lógico: marca deleted y dirty para que el borrado se propague a la nube. */
    @androidx.room.Query("UPDATE notes SET deleted=1, dirty=1 WHERE userEmail=:u AND id=:id")
    void delete(String u, long id);
}
