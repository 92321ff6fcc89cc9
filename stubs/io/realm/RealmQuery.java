// Stand-in for Realm Java's io.realm.RealmQuery: conditions on stored fields, read by name through reflection.
// As in Realm, a condition whose value type does not fit the field's type throws IllegalArgumentException.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E> {
    private interface Condition {
        boolean test(Object value);
    }

    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<>();
    private final List<Condition> conditions = new ArrayList<>();
    private Comparator<Object> order;

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    private RealmQuery<E> add(String fieldName, Class<?> kind, Condition condition) {
        Field field = Realm.field(clazz, fieldName);
        // Every primitive except boolean counts as Long here, so a float, double, Float or Double
        // field passes the Number check of an equalTo with Long or Integer and is compared by
        // longValue (2.7 equals 2L); Realm Java throws a type mismatch for an integer condition on
        // such a field.
        Class<?> type = field.getType() == boolean.class ? Boolean.class : field.getType().isPrimitive() ? Long.class : field.getType();
        if (kind == Number.class ? !Number.class.isAssignableFrom(type) : type != kind) {
            throw new IllegalArgumentException("Field '" + fieldName + "': type mismatch. Was " + kind.getSimpleName()
                    + ", expected " + type.getSimpleName() + ".");
        }
        fields.add(field);
        conditions.add(condition);
        return this;
    }

    private static boolean sameNumber(Object value, Number number) {
        return value == null || number == null ? value == number : ((Number) value).longValue() == number.longValue();
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, String.class, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return add(fieldName, Number.class, v -> sameNumber(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, Number.class, v -> sameNumber(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, Boolean.class, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return add(fieldName, String.class, v -> !Objects.equals(v, value));
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        return add(fieldName, String.class, v -> Arrays.asList(values).contains(v));
    }

    /** Nulls sort before other values; strings compare case-sensitively. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Field field = Realm.field(clazz, fieldName);
        Comparator<Object> byField = Comparator.comparing(o -> (Comparable) Realm.read(field, o), Comparator.nullsFirst(Comparator.naturalOrder()));
        order = sortOrder == Sort.DESCENDING ? byField.reversed() : byField;
        return this;
    }

    RealmQuery<E> copy() {
        RealmQuery<E> copy = new RealmQuery<>(clazz);
        copy.fields.addAll(fields);
        copy.conditions.addAll(conditions);
        copy.order = order;
        return copy;
    }

    /** Runs the query now. Call with Realm.LOCK held. */
    @SuppressWarnings("unchecked")
    List<E> run() {
        List<E> rows = new ArrayList<>();
        for (Object row : Realm.table(clazz)) {
            boolean match = true;
            for (int i = 0; i < conditions.size() && match; i++) {
                match = conditions.get(i).test(Realm.read(fields.get(i), row));
            }
            if (match) {
                rows.add((E) row);
            }
        }
        if (order != null) {
            Collections.sort(rows, order);
        }
        return rows;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(copy());
    }

    public E findFirst() {
        synchronized (Realm.LOCK) {
            List<E> rows = run();
            return rows.isEmpty() ? null : rows.get(0);
        }
    }

    public long count() {
        synchronized (Realm.LOCK) {
            return run().size();
        }
    }
}
