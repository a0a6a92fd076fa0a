package com.example.fredtechsystem.database;

/** Usuario del negocio que entra con su PIN. */
public class StaffEntity {

    public long id;

    public String userEmail = "";

    public String name = "";

    /** StaffSession.ROLE_OWNER o ROLE_SELLER. */
    public int role;

    public String pinHash;

    public String pinSalt;

    /** Un vendedor puede aplicar descuentos. */
    public boolean canDiscount;

    public long createdAt;

    /** @hide UUID remoto del usuario. */
    public String syncId;

    /** @hide Marca de cambio remoto. */
    public long syncUpdatedAt;

    /** @hide 1 = falta sincronizar. */
    public int syncDirty;
}
