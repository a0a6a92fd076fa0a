package com.example.fredtechsystem.database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Cliente guardado por un usuario; se puede buscar por documento.
 */
@Entity(tableName = "customers")
public class CustomerEntity {
    /**
     * 0 means not yet saved; on insert it becomes NULL so SQLite assigns the id.
     */
    @PrimaryKey(autoGenerate = true) public long id;
    /** Usuario al que pertenece este contacto. */
    public String userEmail = "";
    /** Código SRI del tipo de identificación. */
    public String idType = "05";
    /**
     * The "" defaults apply only to new objects. Rows read back with NULL columns get null.
     */
    public String document = "";
    public String name = "";
    public String email, phone, address;
    /** Id lógico para sincronizar entre dispositivos y la nube. */
    public String syncId;
    public long syncUpdatedAt;
    /** 1 si hay cambios locales pendientes de subir a la nube. */
    public int syncDirty;
}
