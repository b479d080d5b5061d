/*
 * Lets KDIPage objects stored in a Realm database be read and written field by field, by mapping
 * each of the ten fields to a column of the KDIPage table and going through the row held in
 * proxyState. Column indices come from KDIPageColumnInfo, which looks each column up by name in
 * the schema. The static methods move whole objects between forms: JSON objects and streams become
 * managed rows, unmanaged objects enter the Realm by copy, update or direct native insert, and
 * managed rows come back out as detached copies. At each of these steps the realmInkData link is
 * handed to the matching KDIInkDataRealmProxy method. A proxy gets its Realm, row and column info
 * from BaseRealm.objectContext, so code that constructs one sets that context first and clears it
 * in a finally block.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.dallero.blackboard.model.KDIInkData;
import com.dallero.blackboard.model.KDIPage;

import io.realm.exceptions.RealmException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObject;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Row;
import io.realm.internal.Table;
import io.realm.internal.android.JsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance stands for one row of the KDIPage table. The inherited KDIPage fields are never
 * used here; every realmGet$ and realmSet$ override reads or writes the row held in proxyState
 * instead.
 */
public class KDIPageRealmProxy extends KDIPage
        implements RealmObjectProxy, KDIPageRealmProxyInterface {

    /**
     * Holds the column index of each KDIPage property in the opened schema, so the accessors never
     * look a column up by name. One instance is built per schema, and copies of it are taken
     * through the ColumnInfo copy hooks.
     */
    static final class KDIPageColumnInfo extends ColumnInfo {
        /**
         * Each index field below is filled by addColumnDetails with the position of the named
         * column, and the accessors pass these values straight to Row and Table calls.
         */
        long idIndex;
        long dateCreatedIndex;
        long dateModifiedIndex;
        long baseImagePathIndex;
        long drawingImagePathIndex;
        long combinedImagePathIndex;
        long enhanceLevelIndex;
        long associatedDocumentIdIndex;
        long realmAnnotationsAreLegacyIndex;
        long realmInkDataIndex;

        /**
         * Resolves all ten columns against the "KDIPage" object schema. The string names must
         * match those used in createExpectedObjectSchemaInfo and FIELD_NAMES, or a lookup will
         * point at the wrong or a missing column.
         */
        KDIPageColumnInfo(OsSchemaInfo schemaInfo) {
            // The 10 sizes the base class for the ten addColumnDetails calls that follow.
            super(10);
            OsObjectSchemaInfo objectSchemaInfo = schemaInfo.getObjectSchemaInfo("KDIPage");
            this.idIndex = addColumnDetails("id", objectSchemaInfo);
            this.dateCreatedIndex = addColumnDetails("dateCreated", objectSchemaInfo);
            this.dateModifiedIndex = addColumnDetails("dateModified", objectSchemaInfo);
            this.baseImagePathIndex = addColumnDetails("baseImagePath", objectSchemaInfo);
            this.drawingImagePathIndex = addColumnDetails("drawingImagePath", objectSchemaInfo);
            this.combinedImagePathIndex = addColumnDetails("combinedImagePath", objectSchemaInfo);
            this.enhanceLevelIndex = addColumnDetails("enhanceLevel", objectSchemaInfo);
            this.associatedDocumentIdIndex = addColumnDetails("associatedDocumentId", objectSchemaInfo);
            this.realmAnnotationsAreLegacyIndex = addColumnDetails("realmAnnotationsAreLegacy", objectSchemaInfo);
            this.realmInkDataIndex = addColumnDetails("realmInkData", objectSchemaInfo);
        }

        /**
         * Duplicates another column info, mutable or not as requested, by letting the base class
         * copy its shared state and then copying the ten index fields through copy(src, this).
         */
        KDIPageColumnInfo(ColumnInfo src, boolean mutable) {
            super(src, mutable);
            copy(src, this);
        }

        /**
         * Hook the base class uses to clone; it routes through the copy constructor so the
         * subclass index fields travel with the copy.
         */
        @Override
        protected final ColumnInfo copy(boolean mutable) {
            return new KDIPageColumnInfo(this, mutable);
        }

        /**
         * Both arguments are cast to KDIPageColumnInfo, so this hook must only ever be given
         * column info built for KDIPage. Each index field is assigned one by one, and any new
         * column field must be added here too, or copies will keep a zero index.
         */
        @Override
        protected final void copy(ColumnInfo rawSrc, ColumnInfo rawDst) {
            final KDIPageColumnInfo src = (KDIPageColumnInfo) rawSrc;
            final KDIPageColumnInfo dst = (KDIPageColumnInfo) rawDst;
            dst.idIndex = src.idIndex;
            dst.dateCreatedIndex = src.dateCreatedIndex;
            dst.dateModifiedIndex = src.dateModifiedIndex;
            dst.baseImagePathIndex = src.baseImagePathIndex;
            dst.drawingImagePathIndex = src.drawingImagePathIndex;
            dst.combinedImagePathIndex = src.combinedImagePathIndex;
            dst.enhanceLevelIndex = src.enhanceLevelIndex;
            dst.associatedDocumentIdIndex = src.associatedDocumentIdIndex;
            dst.realmAnnotationsAreLegacyIndex = src.realmAnnotationsAreLegacyIndex;
            dst.realmInkDataIndex = src.realmInkDataIndex;
        }
    }

    /**
     * Built once when the class loads and then shared by every caller of
     * getExpectedObjectSchemaInfo, so the expected schema is not rebuilt per call.
     */
    private static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();

    /**
     * Set only by realm$injectObjectContext. Every accessor reads column indices from it, so it
     * has to be in place before any getter or setter runs.
     */
    private KDIPageColumnInfo columnInfo;
    /**
     * Ties this proxy to its Realm and row and records whether construction is still in progress,
     * whether default values are accepted and which fields to skip. Null until
     * realm$injectObjectContext runs.
     */
    private ProxyState<KDIPage> proxyState;

    /**
     * The body dereferences proxyState, so the context has to be injected before it runs. Callers
     * in this class set BaseRealm.objectContext just before `new KDIPageRealmProxy()`. Once
     * construction is marked finished, the setters stop treating calls as default-value writes.
     */
    KDIPageRealmProxy() {
        proxyState.setConstructionFinished();
    }

    /**
     * Copies the Realm, row, column info, default-value flag and excluded fields from the current
     * BaseRealm.objectContext into a fresh ProxyState. It has to run while a caller holds that
     * context set, because the context is cleared right after construction.
     */
    @Override
    public void realm$injectObjectContext() {
        // Returns early so that a second call never replaces the state already bound to this
        // proxy.
        if (this.proxyState != null) {
            return;
        }
        final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        // The cast assumes the context was set with KDIPage column info, as the callers at the
        // lookup paths below do.
        this.columnInfo = (KDIPageColumnInfo) context.getColumnInfo();
        this.proxyState = new ProxyState<KDIPage>(this);
        proxyState.setRealm$realm(context.getRealm());
        proxyState.setRow$realm(context.getRow());
        proxyState.setAcceptDefaultValue$realm(context.getAcceptDefaultValue());
        proxyState.setExcludeFields$realm(context.getExcludeFields());
    }

    /**
     * Like every getter here, it checks that the Realm is still valid before touching the row, so
     * reading from a closed Realm fails at the check rather than in the row access.
     */
    @SuppressWarnings("cast")
    @Override
    public String realmGet$id() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.idIndex);
    }

    /**
     * The primary key is set only when the row is created, through createObjectInternal or
     * OsObject.createRowWithPrimaryKey, and never through this setter.
     */
    @Override
    public void realmSet$id(String value) {
        // During construction, a default-value write to id is dropped silently, so any value the
        // model sets in its own initializer never reaches the key column.
        if (proxyState.isUnderConstruction()) {
            // default value of the primary key is always ignored.
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        // After construction, any call, even one passing the current value, ends in a
        // RealmException once the Realm validity check passes.
        throw new RealmException("Primary key field 'id' cannot be changed after object was created.");
    }

    @SuppressWarnings("cast")
    @Override
    public Date realmGet$dateCreated() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.util.Date) proxyState.getRow$realm().getDate(columnInfo.dateCreatedIndex);
    }

    /**
     * Every setter from here on follows the same two paths. While the proxy is under construction,
     * a value is written only if default values are accepted, and then through Table with the
     * default flag set to true. After construction, the Realm is checked for validity and the
     * value is written through the Row. A null value throws IllegalArgumentException on both
     * paths, because the column is required.
     */
    @Override
    public void realmSet$dateCreated(Date value) {
        if (proxyState.isUnderConstruction()) {
            // When the construction context does not accept default values (for example, when an
            // existing row is wrapped), the write is skipped so the stored value survives.
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'dateCreated' to null.");
            }
            // The final true marks this as a default-value write, unlike the plain Row.setDate
            // used after construction.
            row.getTable().setDate(columnInfo.dateCreatedIndex, row.getIndex(), value, true);
            return;
        }
        // The validity check comes before the null check, so on a closed Realm a null argument
        // still fails at the check.
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            throw new IllegalArgumentException("Trying to set non-nullable field 'dateCreated' to null.");
        }
        proxyState.getRow$realm().setDate(columnInfo.dateCreatedIndex, (java.util.Date) value);
    }

    @SuppressWarnings("cast")
    @Override
    public Date realmGet$dateModified() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.util.Date) proxyState.getRow$realm().getDate(columnInfo.dateModifiedIndex);
    }

    /**
     * Same two-path rule as realmSet$dateCreated, applied to the dateModified column.
     */
    @Override
    public void realmSet$dateModified(Date value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'dateModified' to null.");
            }
            row.getTable().setDate(columnInfo.dateModifiedIndex, row.getIndex(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            throw new IllegalArgumentException("Trying to set non-nullable field 'dateModified' to null.");
        }
        proxyState.getRow$realm().setDate(columnInfo.dateModifiedIndex, (java.util.Date) value);
    }

    @SuppressWarnings("cast")
    @Override
    public String realmGet$baseImagePath() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.baseImagePathIndex);
    }

    /**
     * Same construction and null rules as the date setters, but it writes a String through
     * setString.
     */
    @Override
    public void realmSet$baseImagePath(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'baseImagePath' to null.");
            }
            row.getTable().setString(columnInfo.baseImagePathIndex, row.getIndex(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            throw new IllegalArgumentException("Trying to set non-nullable field 'baseImagePath' to null.");
        }
        proxyState.getRow$realm().setString(columnInfo.baseImagePathIndex, value);
    }

    @SuppressWarnings("cast")
    @Override
    public String realmGet$drawingImagePath() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.drawingImagePathIndex);
    }

    /**
     * Same pattern as realmSet$baseImagePath, for drawingImagePath.
     */
    @Override
    public void realmSet$drawingImagePath(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'drawingImagePath' to null.");
            }
            row.getTable().setString(columnInfo.drawingImagePathIndex, row.getIndex(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            throw new IllegalArgumentException("Trying to set non-nullable field 'drawingImagePath' to null.");
        }
        proxyState.getRow$realm().setString(columnInfo.drawingImagePathIndex, value);
    }

    @SuppressWarnings("cast")
    @Override
    public String realmGet$combinedImagePath() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.combinedImagePathIndex);
    }

    /**
     * Same pattern as realmSet$baseImagePath, for combinedImagePath.
     */
    @Override
    public void realmSet$combinedImagePath(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'combinedImagePath' to null.");
            }
            row.getTable().setString(columnInfo.combinedImagePathIndex, row.getIndex(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            throw new IllegalArgumentException("Trying to set non-nullable field 'combinedImagePath' to null.");
        }
        proxyState.getRow$realm().setString(columnInfo.combinedImagePathIndex, value);
    }

    @SuppressWarnings("cast")
    @Override
    public int realmGet$enhanceLevel() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.enhanceLevelIndex);
    }

    /**
     * No null branch is needed because the parameter is a primitive int, which is widened to long
     * when stored.
     */
    @Override
    public void realmSet$enhanceLevel(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            row.getTable().setLong(columnInfo.enhanceLevelIndex, row.getIndex(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.enhanceLevelIndex, value);
    }

    @SuppressWarnings("cast")
    @Override
    public String realmGet$associatedDocumentId() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.associatedDocumentIdIndex);
    }

    /**
     * Same pattern as realmSet$baseImagePath, for associatedDocumentId.
     */
    @Override
    public void realmSet$associatedDocumentId(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'associatedDocumentId' to null.");
            }
            row.getTable().setString(columnInfo.associatedDocumentIdIndex, row.getIndex(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            throw new IllegalArgumentException("Trying to set non-nullable field 'associatedDocumentId' to null.");
        }
        proxyState.getRow$realm().setString(columnInfo.associatedDocumentIdIndex, value);
    }

    @SuppressWarnings("cast")
    @Override
    public boolean realmGet$realmAnnotationsAreLegacy() {
        proxyState.getRealm$realm().checkIfValid();
        return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.realmAnnotationsAreLegacyIndex);
    }

    /**
     * As a primitive, this value has no null case; otherwise it follows the same construction and
     * validity rules as the other setters.
     */
    @Override
    public void realmSet$realmAnnotationsAreLegacy(boolean value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            row.getTable().setBoolean(columnInfo.realmAnnotationsAreLegacyIndex, row.getIndex(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setBoolean(columnInfo.realmAnnotationsAreLegacyIndex, value);
    }

    /**
     * A null link comes back as null. Otherwise the linked row index is resolved to a KDIInkData
     * object from the same Realm, with defaults not accepted and no fields excluded.
     */
    @Override
    public KDIInkData realmGet$realmInkData() {
        proxyState.getRealm$realm().checkIfValid();
        if (proxyState.getRow$realm().isNullLink(columnInfo.realmInkDataIndex)) {
            return null;
        }
        // Each call builds a new object for the linked row through the Realm's get method, so two
        // calls return two separate instances for the same row.
        return proxyState.getRealm$realm().get(KDIInkData.class, proxyState.getRow$realm().getLink(columnInfo.realmInkDataIndex), false, Collections.<String>emptyList());
    }

    /**
     * The link can be cleared with null, unlike the required value fields. During construction, an
     * unmanaged value is first copied into the Realm so that the link can point at a real row.
     */
    @Override
    public void realmSet$realmInkData(KDIInkData value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            // When the field is in the exclude list (createOrUpdateUsingJsonObject adds it when
            // the JSON carries realmInkData), the default value is skipped entirely. This avoids
            // copying a default KDIInkData into the Realm only for the JSON value to replace it.
            if (!proxyState.getExcludeFields$realm().contains("realmInkData")) {
                // Only values not yet managed are copied. A managed value is linked as it is and
                // still checked by checkValidObject below.
                if (value != null && !RealmObject.isManaged(value)) {
                    // The cast to Realm assumes the proxy's BaseRealm is a Realm instance, which
                    // is the type the creating paths in this class pass in.
                    value = (KDIInkData) ((Realm) proxyState.getRealm$realm()).copyToRealm(value);
                }

                Row row = proxyState.getRow$realm();
                if (value == null) {
                    row.nullifyLink(columnInfo.realmInkDataIndex);
                } else {
                    proxyState.checkValidObject(value);
                    // Links by the row index of the value's own row. For that reason the value
                    // must be a managed proxy when this line runs, which the copy above ensures
                    // for unmanaged input.
                    row.getTable().setLink(columnInfo.realmInkDataIndex, row.getIndex(), ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getIndex(), true);
                }
            }
            return;
        }

        // After construction, an unmanaged value is not copied automatically. It goes straight to
        // checkValidObject before its row index is read.
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            // Clearing the link leaves the KDIInkData row itself in place; only this page's
            // reference is removed.
            proxyState.getRow$realm().nullifyLink(columnInfo.realmInkDataIndex);
            return;
        }
        proxyState.checkValidObject(value);
        proxyState.getRow$realm().setLink(columnInfo.realmInkDataIndex, ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getIndex());
    }

    /**
     * Describes the table this proxy expects: ten persisted properties, with id as a string
     * primary key that is also indexed, and realmInkData as a single-object link to the KDIInkData
     * table.
     */
    private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
        // The count 10 matches the ten properties added below.
        OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder("KDIPage", 10, 0);
        // In this builder the three booleans are primary key, indexed and required. Every value
        // field below passes required as true, which is why the setters refuse null.
        builder.addPersistedProperty("id", RealmFieldType.STRING, true, true, true);
        builder.addPersistedProperty("dateCreated", RealmFieldType.DATE, false, false, true);
        builder.addPersistedProperty("dateModified", RealmFieldType.DATE, false, false, true);
        builder.addPersistedProperty("baseImagePath", RealmFieldType.STRING, false, false, true);
        builder.addPersistedProperty("drawingImagePath", RealmFieldType.STRING, false, false, true);
        builder.addPersistedProperty("combinedImagePath", RealmFieldType.STRING, false, false, true);
        builder.addPersistedProperty("enhanceLevel", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("associatedDocumentId", RealmFieldType.STRING, false, false, true);
        builder.addPersistedProperty("realmAnnotationsAreLegacy", RealmFieldType.BOOLEAN, false, false, true);
        // An object link takes no required flag, so this is the one property that can be null,
        // matching the null handling in realmSet$realmInkData.
        builder.addPersistedLinkProperty("realmInkData", RealmFieldType.OBJECT, "KDIInkData");
        return builder.build();
    }

    /**
     * Returns the one schema description built when the class loaded; callers all share that same
     * object.
     */
    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return expectedObjectSchemaInfo;
    }

    /**
     * Builds fresh column info for a given schema, resolving every column index by name through
     * the KDIPageColumnInfo constructor.
     */
    public static KDIPageColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new KDIPageColumnInfo(schemaInfo);
    }

    /**
     * Returns the table-level name used throughout this class for schema and column lookups.
     */
    public static String getSimpleClassName() {
        return "KDIPage";
    }

    /**
     * Lists the ten persisted field names in schema order. The list is wrapped as unmodifiable so
     * callers can't alter the shared copy.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("id");
        fieldNames.add("dateCreated");
        fieldNames.add("dateModified");
        fieldNames.add("baseImagePath");
        fieldNames.add("drawingImagePath");
        fieldNames.add("combinedImagePath");
        fieldNames.add("enhanceLevel");
        fieldNames.add("associatedDocumentId");
        fieldNames.add("realmAnnotationsAreLegacy");
        fieldNames.add("realmInkData");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * Returns the same unmodifiable list on every call.
     */
    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    /**
     * With update true, an existing row whose id matches the JSON "id" is wrapped and overwritten;
     * otherwise a new row is created with that id. After that, only the keys present in the JSON
     * are written. Absent keys leave a field untouched, while explicit nulls go through the
     * setters, so required fields throw IllegalArgumentException. A nested realmInkData object is
     * created or updated by KDIInkDataRealmProxy with the same update flag.
     */
    @SuppressWarnings("cast")
    public static KDIPage createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // Starts empty and may gain only "realmInkData". It is passed to createObjectInternal so
        // the construction-time setter leaves that link for the JSON to fill.
        final List<String> excludeFields = new ArrayList<String>(1);
        KDIPageRealmProxy obj = null;
        if (update) {
            Table table = realm.getTable(KDIPage.class);
            long pkColumnIndex = ((KDIPageColumnInfo) realm.getSchema().getColumnInfo(KDIPage.class)).idIndex;
            long rowIndex = Table.NO_MATCH;
            // org.json isNull is true both for an explicit null and for a missing key, so in
            // either case no lookup happens and obj stays null.
            if (!json.isNull("id")) {
                rowIndex = table.findFirstString(pkColumnIndex, json.getString("id"));
            }
            if (rowIndex != Table.NO_MATCH) {
                final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
                try {
                    // Passing false for accepting defaults makes every setter called while the
                    // proxy is under construction return without writing, so the matched row keeps
                    // its stored values until the JSON fields are applied below.
                    objectContext.set(realm, table.getUncheckedRow(rowIndex), realm.getSchema().getColumnInfo(KDIPage.class), false, Collections.<String> emptyList());
                    obj = new KDIPageRealmProxy();
                } finally {
                    // The context is cleared even if construction throws, so a later proxy on this
                    // thread can't pick up this row by mistake.
                    objectContext.clear();
                }
            }
        }
        // Reached when update is false, when the id is null or missing, or when no row matched. In
        // every such case a new row is created.
        if (obj == null) {
            if (json.has("realmInkData")) {
                excludeFields.add("realmInkData");
            }
            // A key that is present but null creates the row with a null primary key. A missing
            // key is rejected, so every JSON object must at least name its id.
            if (json.has("id")) {
                if (json.isNull("id")) {
                    obj = (KDIPageRealmProxy) realm.createObjectInternal(KDIPage.class, null, true, excludeFields);
                } else {
                    obj = (KDIPageRealmProxy) realm.createObjectInternal(KDIPage.class, json.getString("id"), true, excludeFields);
                }
            } else {
                throw new IllegalArgumentException("JSON object doesn't have the primary key field 'id'.");
            }
        }

        // From here on, obj is always a managed proxy, so each setter call below writes straight
        // to the row through the after-construction path.
        final KDIPageRealmProxyInterface objProxy = (KDIPageRealmProxyInterface) obj;
        if (json.has("dateCreated")) {
            if (json.isNull("dateCreated")) {
                objProxy.realmSet$dateCreated(null);
            } else {
                // A String value is parsed by JsonUtils.stringToDate. Any other value is read as
                // epoch milliseconds, so 1500 becomes a Date 1.5 seconds after 1970-01-01 UTC.
                Object timestamp = json.get("dateCreated");
                if (timestamp instanceof String) {
                    objProxy.realmSet$dateCreated(JsonUtils.stringToDate((String) timestamp));
                } else {
                    objProxy.realmSet$dateCreated(new Date(json.getLong("dateCreated")));
                }
            }
        }
        if (json.has("dateModified")) {
            if (json.isNull("dateModified")) {
                objProxy.realmSet$dateModified(null);
            } else {
                // Same String-or-number rule as dateCreated above.
                Object timestamp = json.get("dateModified");
                if (timestamp instanceof String) {
                    objProxy.realmSet$dateModified(JsonUtils.stringToDate((String) timestamp));
                } else {
                    objProxy.realmSet$dateModified(new Date(json.getLong("dateModified")));
                }
            }
        }
        if (json.has("baseImagePath")) {
            if (json.isNull("baseImagePath")) {
                objProxy.realmSet$baseImagePath(null);
            } else {
                objProxy.realmSet$baseImagePath((String) json.getString("baseImagePath"));
            }
        }
        if (json.has("drawingImagePath")) {
            if (json.isNull("drawingImagePath")) {
                objProxy.realmSet$drawingImagePath(null);
            } else {
                objProxy.realmSet$drawingImagePath((String) json.getString("drawingImagePath"));
            }
        }
        if (json.has("combinedImagePath")) {
            if (json.isNull("combinedImagePath")) {
                objProxy.realmSet$combinedImagePath(null);
            } else {
                objProxy.realmSet$combinedImagePath((String) json.getString("combinedImagePath"));
            }
        }
        // A JSON null for a primitive field is rejected here rather than passed on, because
        // realmSet$enhanceLevel takes an int and could not receive null.
        if (json.has("enhanceLevel")) {
            if (json.isNull("enhanceLevel")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'enhanceLevel' to null.");
            } else {
                objProxy.realmSet$enhanceLevel((int) json.getInt("enhanceLevel"));
            }
        }
        if (json.has("associatedDocumentId")) {
            if (json.isNull("associatedDocumentId")) {
                objProxy.realmSet$associatedDocumentId(null);
            } else {
                objProxy.realmSet$associatedDocumentId((String) json.getString("associatedDocumentId"));
            }
        }
        // Same null rejection as enhanceLevel, for the boolean field.
        if (json.has("realmAnnotationsAreLegacy")) {
            if (json.isNull("realmAnnotationsAreLegacy")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'realmAnnotationsAreLegacy' to null.");
            } else {
                objProxy.realmSet$realmAnnotationsAreLegacy((boolean) json.getBoolean("realmAnnotationsAreLegacy"));
            }
        }
        if (json.has("realmInkData")) {
            if (json.isNull("realmInkData")) {
                objProxy.realmSet$realmInkData(null);
            } else {
                // The nested object is written first and linked afterwards. Because the same
                // update flag is passed down, a nested KDIInkData with an existing key is
                // overwritten when updating.
                KDIInkData realmInkDataObj = KDIInkDataRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("realmInkData"), update);
                objProxy.realmSet$realmInkData(realmInkDataObj);
            }
        }
        return obj;
    }

    /**
     * Reads one JSON object into a plain unmanaged KDIPage and then copies it into the Realm in
     * one step. Unlike createOrUpdateUsingJsonObject it never updates an existing row. Unknown
     * keys are skipped, and an object without an "id" key fails only after the whole object has
     * been read.
     */
    @SuppressWarnings("cast")
    public static KDIPage createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        boolean jsonHasPrimaryKey = false;
        // A plain KDIPage, not a proxy, so these setters are the model's own and write no database
        // state until copyToRealm runs.
        KDIPage obj = new KDIPage();
        final KDIPageRealmProxyInterface objProxy = (KDIPageRealmProxyInterface) obj;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
                // A null token must be consumed with skipValue before moving on. Otherwise the
                // reader would still sit on that value when nextName is called next.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$id(null);
                } else {
                    objProxy.realmSet$id((String) reader.nextString());
                }
                // Set for a null id too, because only the key's presence is required here.
                jsonHasPrimaryKey = true;
            } else if (name.equals("dateCreated")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$dateCreated(null);
                } else if (reader.peek() == JsonToken.NUMBER) {
                    long timestamp = reader.nextLong();
                    if (timestamp > -1) {
                        objProxy.realmSet$dateCreated(new Date(timestamp));
                    }
                } else {
                    // Any token that is neither null nor a number is read as a string and parsed
                    // by JsonUtils.stringToDate.
                    objProxy.realmSet$dateCreated(JsonUtils.stringToDate(reader.nextString()));
                }
            } else if (name.equals("dateModified")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$dateModified(null);
                } else if (reader.peek() == JsonToken.NUMBER) {
                    long timestamp = reader.nextLong();
                    if (timestamp > -1) {
                        objProxy.realmSet$dateModified(new Date(timestamp));
                    }
                } else {
                    objProxy.realmSet$dateModified(JsonUtils.stringToDate(reader.nextString()));
                }
            } else if (name.equals("baseImagePath")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$baseImagePath(null);
                } else {
                    objProxy.realmSet$baseImagePath((String) reader.nextString());
                }
            } else if (name.equals("drawingImagePath")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$drawingImagePath(null);
                } else {
                    objProxy.realmSet$drawingImagePath((String) reader.nextString());
                }
            } else if (name.equals("combinedImagePath")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$combinedImagePath(null);
                } else {
                    objProxy.realmSet$combinedImagePath((String) reader.nextString());
                }
            } else if (name.equals("enhanceLevel")) {
                // The null token is consumed before throwing, though the object as a whole is
                // abandoned at this point.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'enhanceLevel' to null.");
                } else {
                    objProxy.realmSet$enhanceLevel((int) reader.nextInt());
                }
            } else if (name.equals("associatedDocumentId")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$associatedDocumentId(null);
                } else {
                    objProxy.realmSet$associatedDocumentId((String) reader.nextString());
                }
            } else if (name.equals("realmAnnotationsAreLegacy")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'realmAnnotationsAreLegacy' to null.");
                } else {
                    objProxy.realmSet$realmAnnotationsAreLegacy((boolean) reader.nextBoolean());
                }
            } else if (name.equals("realmInkData")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$realmInkData(null);
                } else {
                    // Reads the nested object from the same reader position, so after this call
                    // the reader has moved past the nested object's closing brace.
                    KDIInkData realmInkDataObj = KDIInkDataRealmProxy.createUsingJsonStream(realm, reader);
                    objProxy.realmSet$realmInkData(realmInkDataObj);
                }
            } else {
                // Unknown keys, including nested arrays or objects, are skipped whole so that
                // parsing stays in step.
                reader.skipValue();
            }
        }
        // Must come before the primary-key check, so the reader is left past this object's end
        // even when the check fails.
        reader.endObject();
        if (!jsonHasPrimaryKey) {
            throw new IllegalArgumentException("JSON object doesn't have the primary key field 'id'.");
        }
        // The unmanaged object, with the ink data it links to, is copied into the Realm, and the
        // managed result is returned.
        return realm.copyToRealm(obj);
    }

    /**
     * Brings newObject into this Realm. An object already managed by a Realm at the same path is
     * returned as it is. With update true and a row matching its id, that row is overwritten
     * through update(); otherwise a new row is made through copy(). The cache maps each source
     * object to its managed result, so one object reached twice in a graph gives one row.
     */
    public static KDIPage copyOrUpdate(Realm realm, KDIPage newObject, boolean update, Map<RealmModel,RealmObjectProxy> cache) {
        if (newObject instanceof RealmObjectProxy) {
            RealmObjectProxy realmObjectProxy = (RealmObjectProxy) newObject;
            if (realmObjectProxy.realmGet$proxyState().getRealm$realm() != null) {
                BaseRealm otherRealm = ((RealmObjectProxy)newObject).realmGet$proxyState().getRealm$realm();
                // Thread ownership is checked before the path, so an object from the same file but
                // another thread's Realm instance is still rejected.
                if (otherRealm.threadId != realm.threadId) {
                    throw new IllegalArgumentException("Objects which belong to Realm instances in other" +
                        " threads cannot be copied into this Realm instance.");
                }
                // Same path and same thread: the object already lives here, so no copy or update
                // happens.
                if (otherRealm.getPath().equals(realm.getPath())) {
                    return newObject;
                }
            }
        }
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // Looked up only after the managed checks, so the cache holds managed results for
        // unmanaged or foreign objects only.
        RealmObjectProxy cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (KDIPage) cachedRealmObject;
        }

        KDIPage realmObject = null;
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(KDIPage.class);
            long pkColumnIndex = ((KDIPageColumnInfo) realm.getSchema().getColumnInfo(KDIPage.class)).idIndex;
            String value = ((KDIPageRealmProxyInterface) newObject).realmGet$id();
            long rowIndex = table.findFirstString(pkColumnIndex, value);
            // No row has this id, so the method falls back to copy(), which creates one. The
            // update flag is still passed through there for nested objects.
            if (rowIndex == Table.NO_MATCH) {
                canUpdate = false;
            } else {
                try {
                    // Defaults are refused while wrapping the found row, so the wrapper's
                    // construction leaves the stored values intact until update() rewrites them.
                    objectContext.set(realm, table.getUncheckedRow(rowIndex), realm.getSchema().getColumnInfo(KDIPage.class), false, Collections.<String> emptyList());
                    realmObject = new KDIPageRealmProxy();
                    // Cached before update() runs, so a nested path that reaches the same source
                    // object gets this proxy instead of starting another update.
                    cache.put(newObject, (RealmObjectProxy) realmObject);
                } finally {
                    objectContext.clear();
                }
            }
        }

        // Example: update true and id "p1" found at row 4 calls update() on the proxy for row 4;
        // update true with no match, or update false, calls copy().
        return (canUpdate) ? update(realm, realmObject, newObject, cache) : copy(realm, newObject, update, cache);
    }

    /**
     * Creates a new row keyed by newObject's id and copies every field across. It does not check
     * for an existing row itself, so a caller must rule out a duplicate key first, as copyOrUpdate
     * does.
     */
    public static KDIPage copy(Realm realm, KDIPage newObject, boolean update, Map<RealmModel,RealmObjectProxy> cache) {
        RealmObjectProxy cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (KDIPage) cachedRealmObject;
        }

        // Defaults are refused when creating, so every value in the new row comes only from the
        // source fields copied below.
        KDIPage realmObject = realm.createObjectInternal(KDIPage.class, ((KDIPageRealmProxyInterface) newObject).realmGet$id(), false, Collections.<String>emptyList());
        // Cached before the fields and the link are copied, so any later lookup of the same source
        // within this copy, including through nested links, gets this row rather than a second
        // one.
        cache.put(newObject, (RealmObjectProxy) realmObject);
        KDIPageRealmProxyInterface realmObjectSource = (KDIPageRealmProxyInterface) newObject;
        KDIPageRealmProxyInterface realmObjectCopy = (KDIPageRealmProxyInterface) realmObject;

        // The target is now a constructed proxy, so these writes take the after-construction path,
        // and a null in a required source field throws there.
        realmObjectCopy.realmSet$dateCreated(realmObjectSource.realmGet$dateCreated());
        realmObjectCopy.realmSet$dateModified(realmObjectSource.realmGet$dateModified());
        realmObjectCopy.realmSet$baseImagePath(realmObjectSource.realmGet$baseImagePath());
        realmObjectCopy.realmSet$drawingImagePath(realmObjectSource.realmGet$drawingImagePath());
        realmObjectCopy.realmSet$combinedImagePath(realmObjectSource.realmGet$combinedImagePath());
        realmObjectCopy.realmSet$enhanceLevel(realmObjectSource.realmGet$enhanceLevel());
        realmObjectCopy.realmSet$associatedDocumentId(realmObjectSource.realmGet$associatedDocumentId());
        realmObjectCopy.realmSet$realmAnnotationsAreLegacy(realmObjectSource.realmGet$realmAnnotationsAreLegacy());

        KDIInkData realmInkDataObj = realmObjectSource.realmGet$realmInkData();
        if (realmInkDataObj == null) {
            realmObjectCopy.realmSet$realmInkData(null);
        } else {
            // A KDIInkData already brought in earlier in this pass is linked directly, so shared
            // ink data ends up as one row.
            KDIInkData cachedrealmInkData = (KDIInkData) cache.get(realmInkDataObj);
            if (cachedrealmInkData != null) {
                realmObjectCopy.realmSet$realmInkData(cachedrealmInkData);
            } else {
                // The caller's update flag is passed down, so the nested object follows the same
                // create-or-update choice as this page.
                realmObjectCopy.realmSet$realmInkData(KDIInkDataRealmProxy.copyOrUpdate(realm, realmInkDataObj, update, cache));
            }
        }
        return realmObject;
    }

    /**
     * Writes one object straight to native table storage without building proxies and returns its
     * row index. A key that already exists is treated as a duplicate, never overwritten. The cache
     * maps objects already written in this pass to their rows, so linked objects are written once.
     */
    public static long insert(Realm realm, KDIPage object, Map<RealmModel,Long> cache) {
        if (object instanceof RealmObjectProxy) {
            RealmObjectProxy realmObjectProxy = (RealmObjectProxy) object;
            // An object already managed in a Realm at the same path is not written again; its
            // current row index is returned.
            if (realmObjectProxy.realmGet$proxyState().getRealm$realm() != null && realmObjectProxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return realmObjectProxy.realmGet$proxyState().getRow$realm().getIndex();
            }
        }
        Table table = realm.getTable(KDIPage.class);
        long tableNativePtr = table.getNativePtr();
        KDIPageColumnInfo columnInfo = (KDIPageColumnInfo) realm.getSchema().getColumnInfo(KDIPage.class);
        long pkColumnIndex = columnInfo.idIndex;
        long rowIndex = Table.NO_MATCH;
        Object primaryKeyValue = ((KDIPageRealmProxyInterface) object).realmGet$id();
        // A null id skips the lookup, so the row is always created with a null key.
        if (primaryKeyValue != null) {
            rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnIndex, (String)primaryKeyValue);
        }
        if (rowIndex == Table.NO_MATCH) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnIndex, primaryKeyValue);
        } else {
            // An existing key is passed to Table.throwDuplicatePrimaryKeyException instead of
            // being written over; insertOrUpdate is the path that overwrites.
            Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
        }
        // Cached before the fields and link are written, so a link back to this object from nested
        // data resolves to this row.
        cache.put(object, rowIndex);
        java.util.Date realmGet$dateCreated = ((KDIPageRealmProxyInterface)object).realmGet$dateCreated();
        // Null values are skipped, not written, so the new row keeps its column default for that
        // field.
        if (realmGet$dateCreated != null) {
            Table.nativeSetTimestamp(tableNativePtr, columnInfo.dateCreatedIndex, rowIndex, realmGet$dateCreated.getTime(), false);
        }
        java.util.Date realmGet$dateModified = ((KDIPageRealmProxyInterface)object).realmGet$dateModified();
        if (realmGet$dateModified != null) {
            Table.nativeSetTimestamp(tableNativePtr, columnInfo.dateModifiedIndex, rowIndex, realmGet$dateModified.getTime(), false);
        }
        String realmGet$baseImagePath = ((KDIPageRealmProxyInterface)object).realmGet$baseImagePath();
        if (realmGet$baseImagePath != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.baseImagePathIndex, rowIndex, realmGet$baseImagePath, false);
        }
        String realmGet$drawingImagePath = ((KDIPageRealmProxyInterface)object).realmGet$drawingImagePath();
        if (realmGet$drawingImagePath != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.drawingImagePathIndex, rowIndex, realmGet$drawingImagePath, false);
        }
        String realmGet$combinedImagePath = ((KDIPageRealmProxyInterface)object).realmGet$combinedImagePath();
        if (realmGet$combinedImagePath != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.combinedImagePathIndex, rowIndex, realmGet$combinedImagePath, false);
        }
        // Primitive fields have no null case and are always written.
        Table.nativeSetLong(tableNativePtr, columnInfo.enhanceLevelIndex, rowIndex, ((KDIPageRealmProxyInterface)object).realmGet$enhanceLevel(), false);
        String realmGet$associatedDocumentId = ((KDIPageRealmProxyInterface)object).realmGet$associatedDocumentId();
        if (realmGet$associatedDocumentId != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.associatedDocumentIdIndex, rowIndex, realmGet$associatedDocumentId, false);
        }
        Table.nativeSetBoolean(tableNativePtr, columnInfo.realmAnnotationsAreLegacyIndex, rowIndex, ((KDIPageRealmProxyInterface)object).realmGet$realmAnnotationsAreLegacy(), false);

        KDIInkData realmInkDataObj = ((KDIPageRealmProxyInterface)object).realmGet$realmInkData();
        // A null link is left unwritten, since a freshly created row has no link yet.
        if (realmInkDataObj != null) {
            Long cacherealmInkData = cache.get(realmInkDataObj);
            if (cacherealmInkData == null) {
                // The nested KDIInkData is inserted only the first time it is met in this pass;
                // later references reuse the cached row index.
                cacherealmInkData = KDIInkDataRealmProxy.insert(realm, realmInkDataObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.realmInkDataIndex, rowIndex, cacherealmInkData, false);
        }
        return rowIndex;
    }

    /**
     * The bulk form of insert: it resolves the table, column info and key column once, then writes
     * each object in turn with the same duplicate-key rule. Objects already in the cache are
     * skipped, so one object appearing twice, or already written through a link, is inserted once.
     */
    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        Table table = realm.getTable(KDIPage.class);
        long tableNativePtr = table.getNativePtr();
        KDIPageColumnInfo columnInfo = (KDIPageColumnInfo) realm.getSchema().getColumnInfo(KDIPage.class);
        long pkColumnIndex = columnInfo.idIndex;
        KDIPage object = null;
        while (objects.hasNext()) {
            object = (KDIPage) objects.next();
            if(!cache.containsKey(object)) {
                if (object instanceof RealmObjectProxy) {
                    RealmObjectProxy realmObjectProxy = (RealmObjectProxy) object;
                    // A managed object from the same Realm is recorded with its own row index
                    // instead of being written, so later links to it still resolve.
                    if (realmObjectProxy.realmGet$proxyState().getRealm$realm() != null && realmObjectProxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                        cache.put(object, realmObjectProxy.realmGet$proxyState().getRow$realm().getIndex());
                        continue;
                    }
                }
                long rowIndex = Table.NO_MATCH;
                Object primaryKeyValue = ((KDIPageRealmProxyInterface) object).realmGet$id();
                if (primaryKeyValue != null) {
                    rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnIndex, (String)primaryKeyValue);
                }
                if (rowIndex == Table.NO_MATCH) {
                    rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnIndex, primaryKeyValue);
                } else {
                    // As in the single insert, a key already in the table goes to
                    // throwDuplicatePrimaryKeyException rather than being overwritten.
                    Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
                }
                cache.put(object, rowIndex);
                java.util.Date realmGet$dateCreated = ((KDIPageRealmProxyInterface)object).realmGet$dateCreated();
                if (realmGet$dateCreated != null) {
                    Table.nativeSetTimestamp(tableNativePtr, columnInfo.dateCreatedIndex, rowIndex, realmGet$dateCreated.getTime(), false);
                }
                java.util.Date realmGet$dateModified = ((KDIPageRealmProxyInterface)object).realmGet$dateModified();
                if (realmGet$dateModified != null) {
                    Table.nativeSetTimestamp(tableNativePtr, columnInfo.dateModifiedIndex, rowIndex, realmGet$dateModified.getTime(), false);
                }
                String realmGet$baseImagePath = ((KDIPageRealmProxyInterface)object).realmGet$baseImagePath();
                if (realmGet$baseImagePath != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.baseImagePathIndex, rowIndex, realmGet$baseImagePath, false);
                }
                String realmGet$drawingImagePath = ((KDIPageRealmProxyInterface)object).realmGet$drawingImagePath();
                if (realmGet$drawingImagePath != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.drawingImagePathIndex, rowIndex, realmGet$drawingImagePath, false);
                }
                String realmGet$combinedImagePath = ((KDIPageRealmProxyInterface)object).realmGet$combinedImagePath();
                if (realmGet$combinedImagePath != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.combinedImagePathIndex, rowIndex, realmGet$combinedImagePath, false);
                }
                Table.nativeSetLong(tableNativePtr, columnInfo.enhanceLevelIndex, rowIndex, ((KDIPageRealmProxyInterface)object).realmGet$enhanceLevel(), false);
                String realmGet$associatedDocumentId = ((KDIPageRealmProxyInterface)object).realmGet$associatedDocumentId();
                if (realmGet$associatedDocumentId != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.associatedDocumentIdIndex, rowIndex, realmGet$associatedDocumentId, false);
                }
                Table.nativeSetBoolean(tableNativePtr, columnInfo.realmAnnotationsAreLegacyIndex, rowIndex, ((KDIPageRealmProxyInterface)object).realmGet$realmAnnotationsAreLegacy(), false);

                KDIInkData realmInkDataObj = ((KDIPageRealmProxyInterface)object).realmGet$realmInkData();
                if (realmInkDataObj != null) {
                    Long cacherealmInkData = cache.get(realmInkDataObj);
                    if (cacherealmInkData == null) {
                        cacherealmInkData = KDIInkDataRealmProxy.insert(realm, realmInkDataObj, cache);
                    }
                    // The link here is set through the Table instance rather than
                    // Table.nativeSetLink, with the same column, row and target row index.
                    table.setLink(columnInfo.realmInkDataIndex, rowIndex, cacherealmInkData, false);
                }
            }
        }
    }

    /**
     * Like insert, except that a row with the same id is reused and overwritten instead of being
     * reported as a duplicate. Every field is written: null values are set to null explicitly, and
     * a missing link is cleared, so nothing from an older version of the row survives.
     */
    public static long insertOrUpdate(Realm realm, KDIPage object, Map<RealmModel,Long> cache) {
        if (object instanceof RealmObjectProxy) {
            RealmObjectProxy realmObjectProxy = (RealmObjectProxy) object;
            if (realmObjectProxy.realmGet$proxyState().getRealm$realm() != null && realmObjectProxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return realmObjectProxy.realmGet$proxyState().getRow$realm().getIndex();
            }
        }
        Table table = realm.getTable(KDIPage.class);
        long tableNativePtr = table.getNativePtr();
        KDIPageColumnInfo columnInfo = (KDIPageColumnInfo) realm.getSchema().getColumnInfo(KDIPage.class);
        long pkColumnIndex = columnInfo.idIndex;
        long rowIndex = Table.NO_MATCH;
        Object primaryKeyValue = ((KDIPageRealmProxyInterface) object).realmGet$id();
        if (primaryKeyValue != null) {
            rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnIndex, (String)primaryKeyValue);
        }
        // Creates a row only when no row has this id; otherwise the found row index is used and
        // all its fields are replaced below.
        if (rowIndex == Table.NO_MATCH) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnIndex, primaryKeyValue);
        }
        cache.put(object, rowIndex);
        java.util.Date realmGet$dateCreated = ((KDIPageRealmProxyInterface)object).realmGet$dateCreated();
        if (realmGet$dateCreated != null) {
            Table.nativeSetTimestamp(tableNativePtr, columnInfo.dateCreatedIndex, rowIndex, realmGet$dateCreated.getTime(), false);
        } else {
            // Nulls are written explicitly because the row may be an existing one still holding
            // older values.
            Table.nativeSetNull(tableNativePtr, columnInfo.dateCreatedIndex, rowIndex, false);
        }
        java.util.Date realmGet$dateModified = ((KDIPageRealmProxyInterface)object).realmGet$dateModified();
        if (realmGet$dateModified != null) {
            Table.nativeSetTimestamp(tableNativePtr, columnInfo.dateModifiedIndex, rowIndex, realmGet$dateModified.getTime(), false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.dateModifiedIndex, rowIndex, false);
        }
        String realmGet$baseImagePath = ((KDIPageRealmProxyInterface)object).realmGet$baseImagePath();
        if (realmGet$baseImagePath != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.baseImagePathIndex, rowIndex, realmGet$baseImagePath, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.baseImagePathIndex, rowIndex, false);
        }
        String realmGet$drawingImagePath = ((KDIPageRealmProxyInterface)object).realmGet$drawingImagePath();
        if (realmGet$drawingImagePath != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.drawingImagePathIndex, rowIndex, realmGet$drawingImagePath, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.drawingImagePathIndex, rowIndex, false);
        }
        String realmGet$combinedImagePath = ((KDIPageRealmProxyInterface)object).realmGet$combinedImagePath();
        if (realmGet$combinedImagePath != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.combinedImagePathIndex, rowIndex, realmGet$combinedImagePath, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.combinedImagePathIndex, rowIndex, false);
        }
        Table.nativeSetLong(tableNativePtr, columnInfo.enhanceLevelIndex, rowIndex, ((KDIPageRealmProxyInterface)object).realmGet$enhanceLevel(), false);
        String realmGet$associatedDocumentId = ((KDIPageRealmProxyInterface)object).realmGet$associatedDocumentId();
        if (realmGet$associatedDocumentId != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.associatedDocumentIdIndex, rowIndex, realmGet$associatedDocumentId, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.associatedDocumentIdIndex, rowIndex, false);
        }
        Table.nativeSetBoolean(tableNativePtr, columnInfo.realmAnnotationsAreLegacyIndex, rowIndex, ((KDIPageRealmProxyInterface)object).realmGet$realmAnnotationsAreLegacy(), false);

        KDIInkData realmInkDataObj = ((KDIPageRealmProxyInterface)object).realmGet$realmInkData();
        if (realmInkDataObj != null) {
            Long cacherealmInkData = cache.get(realmInkDataObj);
            if (cacherealmInkData == null) {
                // Nested ink data goes through insertOrUpdate as well, so an existing KDIInkData
                // row with the same key is overwritten too.
                cacherealmInkData = KDIInkDataRealmProxy.insertOrUpdate(realm, realmInkDataObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.realmInkDataIndex, rowIndex, cacherealmInkData, false);
        } else {
            // Clears any link an existing row had when the source has no ink data.
            Table.nativeNullifyLink(tableNativePtr, columnInfo.realmInkDataIndex, rowIndex);
        }
        return rowIndex;
    }

    /**
     * The bulk form of insertOrUpdate, using the same cache skipping and same-Realm shortcut as
     * the bulk insert. Each new object creates or overwrites its row with every field written,
     * nulls included.
     */
    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        Table table = realm.getTable(KDIPage.class);
        long tableNativePtr = table.getNativePtr();
        KDIPageColumnInfo columnInfo = (KDIPageColumnInfo) realm.getSchema().getColumnInfo(KDIPage.class);
        long pkColumnIndex = columnInfo.idIndex;
        KDIPage object = null;
        while (objects.hasNext()) {
            object = (KDIPage) objects.next();
            // An object already in the cache, whether written earlier in this loop or through a
            // link, is not written a second time.
            if(!cache.containsKey(object)) {
                if (object instanceof RealmObjectProxy) {
                    RealmObjectProxy realmObjectProxy = (RealmObjectProxy) object;
                    if (realmObjectProxy.realmGet$proxyState().getRealm$realm() != null && realmObjectProxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                        cache.put(object, realmObjectProxy.realmGet$proxyState().getRow$realm().getIndex());
                        continue;
                    }
                }
                long rowIndex = Table.NO_MATCH;
                Object primaryKeyValue = ((KDIPageRealmProxyInterface) object).realmGet$id();
                if (primaryKeyValue != null) {
                    rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnIndex, (String)primaryKeyValue);
                }
                // A found row is kept and overwritten; only a missing key creates a row.
                if (rowIndex == Table.NO_MATCH) {
                    rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnIndex, primaryKeyValue);
                }
                cache.put(object, rowIndex);
                java.util.Date realmGet$dateCreated = ((KDIPageRealmProxyInterface)object).realmGet$dateCreated();
                if (realmGet$dateCreated != null) {
                    Table.nativeSetTimestamp(tableNativePtr, columnInfo.dateCreatedIndex, rowIndex, realmGet$dateCreated.getTime(), false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.dateCreatedIndex, rowIndex, false);
                }
                java.util.Date realmGet$dateModified = ((KDIPageRealmProxyInterface)object).realmGet$dateModified();
                if (realmGet$dateModified != null) {
                    Table.nativeSetTimestamp(tableNativePtr, columnInfo.dateModifiedIndex, rowIndex, realmGet$dateModified.getTime(), false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.dateModifiedIndex, rowIndex, false);
                }
                String realmGet$baseImagePath = ((KDIPageRealmProxyInterface)object).realmGet$baseImagePath();
                if (realmGet$baseImagePath != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.baseImagePathIndex, rowIndex, realmGet$baseImagePath, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.baseImagePathIndex, rowIndex, false);
                }
                String realmGet$drawingImagePath = ((KDIPageRealmProxyInterface)object).realmGet$drawingImagePath();
                if (realmGet$drawingImagePath != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.drawingImagePathIndex, rowIndex, realmGet$drawingImagePath, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.drawingImagePathIndex, rowIndex, false);
                }
                String realmGet$combinedImagePath = ((KDIPageRealmProxyInterface)object).realmGet$combinedImagePath();
                if (realmGet$combinedImagePath != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.combinedImagePathIndex, rowIndex, realmGet$combinedImagePath, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.combinedImagePathIndex, rowIndex, false);
                }
                Table.nativeSetLong(tableNativePtr, columnInfo.enhanceLevelIndex, rowIndex, ((KDIPageRealmProxyInterface)object).realmGet$enhanceLevel(), false);
                String realmGet$associatedDocumentId = ((KDIPageRealmProxyInterface)object).realmGet$associatedDocumentId();
                if (realmGet$associatedDocumentId != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.associatedDocumentIdIndex, rowIndex, realmGet$associatedDocumentId, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.associatedDocumentIdIndex, rowIndex, false);
                }
                Table.nativeSetBoolean(tableNativePtr, columnInfo.realmAnnotationsAreLegacyIndex, rowIndex, ((KDIPageRealmProxyInterface)object).realmGet$realmAnnotationsAreLegacy(), false);

                KDIInkData realmInkDataObj = ((KDIPageRealmProxyInterface)object).realmGet$realmInkData();
                if (realmInkDataObj != null) {
                    Long cacherealmInkData = cache.get(realmInkDataObj);
                    if (cacherealmInkData == null) {
                        cacherealmInkData = KDIInkDataRealmProxy.insertOrUpdate(realm, realmInkDataObj, cache);
                    }
                    Table.nativeSetLink(tableNativePtr, columnInfo.realmInkDataIndex, rowIndex, cacherealmInkData, false);
                } else {
                    Table.nativeNullifyLink(tableNativePtr, columnInfo.realmInkDataIndex, rowIndex);
                }
            }
        }
    }

    /**
     * Builds an unmanaged KDIPage from a managed one and follows the realmInkData link down to
     * maxDepth. The cache maps each source to its copy and to the shallowest depth at which it was
     * copied. Example with maxDepth 0: the page is copied at depth 0, and the ink data call runs
     * at depth 1, which is past the limit, so the link comes back null.
     */
    public static KDIPage createDetachedCopy(KDIPage realmObject, int currentDepth, int maxDepth, Map<RealmModel, CacheData<RealmModel>> cache) {
        // Past the depth limit, or for a null source, null is returned, which the caller stores as
        // an empty link.
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        CacheData<RealmModel> cachedObject = cache.get(realmObject);
        KDIPage unmanagedObject;
        // First visit: a new copy is cached with the current depth before the fields are filled,
        // so any path that reaches this source again while copying gets this same instance.
        if (cachedObject == null) {
            unmanagedObject = new KDIPage();
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, unmanagedObject));
        } else {
            // Seen before at this depth or shallower: the cached copy already reaches as deep as
            // this visit could, so it is returned as it is.
            if (currentDepth >= cachedObject.minDepth) {
                return (KDIPage) cachedObject.object;
            }
            // Seen before, but deeper. The same instance is refilled from this shallower depth so
            // its links can reach further, for example first met at depth 2 and now at depth 1.
            unmanagedObject = (KDIPage) cachedObject.object;
            cachedObject.minDepth = currentDepth;
        }
        KDIPageRealmProxyInterface unmanagedCopy = (KDIPageRealmProxyInterface) unmanagedObject;
        KDIPageRealmProxyInterface realmSource = (KDIPageRealmProxyInterface) realmObject;
        // The target is a plain KDIPage, so setting id here goes through the model's own setter,
        // not the proxy's setter that refuses changes.
        unmanagedCopy.realmSet$id(realmSource.realmGet$id());
        unmanagedCopy.realmSet$dateCreated(realmSource.realmGet$dateCreated());
        unmanagedCopy.realmSet$dateModified(realmSource.realmGet$dateModified());
        unmanagedCopy.realmSet$baseImagePath(realmSource.realmGet$baseImagePath());
        unmanagedCopy.realmSet$drawingImagePath(realmSource.realmGet$drawingImagePath());
        unmanagedCopy.realmSet$combinedImagePath(realmSource.realmGet$combinedImagePath());
        unmanagedCopy.realmSet$enhanceLevel(realmSource.realmGet$enhanceLevel());
        unmanagedCopy.realmSet$associatedDocumentId(realmSource.realmGet$associatedDocumentId());
        unmanagedCopy.realmSet$realmAnnotationsAreLegacy(realmSource.realmGet$realmAnnotationsAreLegacy());

        // Deep copy of realmInkData
        unmanagedCopy.realmSet$realmInkData(KDIInkDataRealmProxy.createDetachedCopy(realmSource.realmGet$realmInkData(), currentDepth + 1, maxDepth, cache));

        return unmanagedObject;
    }

    /**
     * Copies every non-key field of newObject onto an already managed row. The id is never
     * touched, because the row was found by that key and the proxy setter refuses to change it.
     */
    static KDIPage update(Realm realm, KDIPage realmObject, KDIPage newObject, Map<RealmModel, RealmObjectProxy> cache) {
        KDIPageRealmProxyInterface realmObjectTarget = (KDIPageRealmProxyInterface) realmObject;
        KDIPageRealmProxyInterface realmObjectSource = (KDIPageRealmProxyInterface) newObject;
        // realmObject is a finished proxy, so a null in any required source field throws
        // IllegalArgumentException at its setter.
        realmObjectTarget.realmSet$dateCreated(realmObjectSource.realmGet$dateCreated());
        realmObjectTarget.realmSet$dateModified(realmObjectSource.realmGet$dateModified());
        realmObjectTarget.realmSet$baseImagePath(realmObjectSource.realmGet$baseImagePath());
        realmObjectTarget.realmSet$drawingImagePath(realmObjectSource.realmGet$drawingImagePath());
        realmObjectTarget.realmSet$combinedImagePath(realmObjectSource.realmGet$combinedImagePath());
        realmObjectTarget.realmSet$enhanceLevel(realmObjectSource.realmGet$enhanceLevel());
        realmObjectTarget.realmSet$associatedDocumentId(realmObjectSource.realmGet$associatedDocumentId());
        realmObjectTarget.realmSet$realmAnnotationsAreLegacy(realmObjectSource.realmGet$realmAnnotationsAreLegacy());
        KDIInkData realmInkDataObj = realmObjectSource.realmGet$realmInkData();
        // A source without ink data clears the target's existing link.
        if (realmInkDataObj == null) {
            realmObjectTarget.realmSet$realmInkData(null);
        } else {
            KDIInkData cacherealmInkData = (KDIInkData) cache.get(realmInkDataObj);
            if (cacherealmInkData != null) {
                realmObjectTarget.realmSet$realmInkData(cacherealmInkData);
            } else {
                // Update is forced to true here, so a nested KDIInkData with an existing key is
                // overwritten instead of copied alongside it.
                realmObjectTarget.realmSet$realmInkData(KDIInkDataRealmProxy.copyOrUpdate(realm, realmInkDataObj, true, cache));
            }
        }
        return realmObject;
    }

    /**
     * Builds a one-line view of the row's fields. An invalid object prints as "Invalid object"
     * instead of failing.
     */
    @Override
    @SuppressWarnings("ArrayToString")
    public String toString() {
        // Checked first, because every getter below would fail its validity check on an invalid
        // object.
        if (!RealmObject.isValid(this)) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("KDIPage = proxy[");
        stringBuilder.append("{id:");
        stringBuilder.append(realmGet$id());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{dateCreated:");
        stringBuilder.append(realmGet$dateCreated());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{dateModified:");
        stringBuilder.append(realmGet$dateModified());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{baseImagePath:");
        stringBuilder.append(realmGet$baseImagePath());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{drawingImagePath:");
        stringBuilder.append(realmGet$drawingImagePath());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{combinedImagePath:");
        stringBuilder.append(realmGet$combinedImagePath());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{enhanceLevel:");
        stringBuilder.append(realmGet$enhanceLevel());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{associatedDocumentId:");
        stringBuilder.append(realmGet$associatedDocumentId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{realmAnnotationsAreLegacy:");
        stringBuilder.append(realmGet$realmAnnotationsAreLegacy());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{realmInkData:");
        // Only a marker is printed for the link, not the nested object, so printing a page never
        // walks into the ink data.
        stringBuilder.append(realmGet$realmInkData() != null ? "KDIInkData" : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Returns the state bound by realm$injectObjectContext. The copy and insert methods use it to
     * tell which Realm and row a proxy belongs to.
     */
    @Override
    public ProxyState<?> realmGet$proxyState() {
        return proxyState;
    }

    /**
     * Hashes the row's identity (Realm path, table name and row index) rather than its field
     * values, in line with equals, so two proxies for the same row hash alike.
     */
    @Override
    public int hashCode() {
        String realmName = proxyState.getRealm$realm().getPath();
        String tableName = proxyState.getRow$realm().getTable().getName();
        long rowIndex = proxyState.getRow$realm().getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit row index into 32 bits by XOR-ing the high half into the low half. For
        // example, row 2^32+3 gives (2^32+3) ^ 1 = 2^32+2, which narrows to 2.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Two proxies are equal when they point at the same row of the same table in a Realm at the
     * same path. Field values are never compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The check on exact class means a plain KDIPage with equal field values is never equal to
        // a proxy.
        if (o == null || getClass() != o.getClass()) return false;

        KDIPageRealmProxy aKDIPage = (KDIPageRealmProxy)o;

        String path = proxyState.getRealm$realm().getPath();
        String otherPath = aKDIPage.proxyState.getRealm$realm().getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = proxyState.getRow$realm().getTable().getName();
        String otherTableName = aKDIPage.proxyState.getRow$realm().getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Compared last, after path and table name, since a row index alone is meaningful only
        // within one table of one Realm file.
        if (proxyState.getRow$realm().getIndex() != aKDIPage.proxyState.getRow$realm().getIndex()) return false;

        return true;
    }

}
