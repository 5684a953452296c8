package sk.selraren.app;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="sk.selraren.app.permission.C2D_MESSAGE";
    }
}
