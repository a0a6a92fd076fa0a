package com.example.fredtechsystem;

/**
 * Quién está usando la app en este momento y en qué rol.
 *
 * <p>Vive solo en memoria. Empieza apagada: mientras el PIN no esté activo,
 * todos tienen permisos de dueño.
 */
public final class StaffSession {

    public static final int ROLE_OWNER = 0;
    public static final int ROLE_SELLER = 1;

    public static final class Actor {
        public final long id;
        public final String name;
        public final int role;
        public final boolean canDiscount;

        public Actor(long id, String name, int role, boolean canDiscount) {
            this.id = id;
            this.name = name;
            this.role = role;
            this.canDiscount = canDiscount;
        }

        public boolean isOwner() {
            return role == ROLE_OWNER;
        }
    }

    private static volatile boolean enabled = false;
    private static volatile Actor current = null;
    /** Cuándo se fue de la app; 0 mientras esté adentro. */
    private static volatile long backgroundAt = 0L;
    /** Actor fijo: tiene prioridad sobre el actual y no se libera al irse de la app. */
    private static volatile Actor fixed = null;

    private StaffSession() { }

    /**
     * Fija un actor sin pedir PIN. Si no es nulo, también deja el PIN como activo.
     */
    public static void setFixed(Actor actor) {
        fixed = actor;
        if (actor != null) enabled = true;
    }

    public static boolean isFixed() {
        return fixed != null;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
        if (!value) current = null;
    }

    public static Actor current() {
        Actor f = fixed;
        return f != null ? f : current;
    }

    public static void login(Actor actor) {
        current = actor;
    }

    public static void clear() {
        current = null;
    }

    /**
     * Hay que pedir el PIN cuando está activo, no hay actor fijo y nadie ha entrado.
     */
    public static boolean needsUnlock() {
        return fixed == null && enabled && current == null;
    }

    /** El dueño siempre puede; con el PIN apagado, todos son dueños. */
    public static boolean isOwner() {
        if (!enabled) return true;
        Actor a = current();
        return a != null && a.isOwner();
    }

    public static boolean canDiscount() {
        if (isOwner()) return true;
        Actor a = current();
        return a != null && a.canDiscount;
    }

    /**
     * A quién atribuirle una venta o un gasto. Con el PIN apagado no hay nadie
     * y se devuelve 0.
     */
    public static long actorId() {
        Actor a = current();
        return enabled && a != null ? a.id : 0;
    }

    public static String actorName() {
        Actor a = current();
        return enabled && a != null ? a.name : null;
    }

    public static String roleLabel(int role) {
        return role == ROLE_OWNER ? "Dueño" : "Vendedor";
    }

    // -------- Temporizadores del ciclo de vida

    /** La app se fue al fondo. */
    public static void onBackground(long now) {
        backgroundAt = now;
    }

    /**
     * La app volvió al frente. Decide con {@code timeoutMs} si hay que volver a
     * pedir el PIN y se olvida el tiempo que se estuvo afuera, se haya cerrado o no.
     */
    public static void onForeground(long now, long timeoutMs) {
        long left = backgroundAt;
        backgroundAt = 0;
        if (!enabled || left <= 0) return;
        if (now - left >= timeoutMs) {
            current = null;
        }
    }
}
