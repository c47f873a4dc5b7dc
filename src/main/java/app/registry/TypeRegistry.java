package app.registry;

import config.RegistryBuilder;

/**
 * Abstract with only static members; all work happens in the static initializer.
 */
public abstract class TypeRegistry
{
    public static final int DEFAULT_TYPE_ID;

    static {
        DEFAULT_TYPE_ID = 0;
        RegistryBuilder builder = new RegistryBuilder();

        // both types are registered with the same shared entry
        builder.register(TypeRegistry.class,  TypeKey.DEFAULT);
        builder.register(RegisteredType.class, TypeKey.DEFAULT);
    }
}
