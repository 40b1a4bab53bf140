/*
 * Creates and versions the local SQLite file "afrodes.db", which holds four survey tables: people,
 * dwellings, harm suffered and threats. Each nested class keeps one table's name and its CREATE
 * statement, and other code refers to those constants. For example, AmenazasActivity inserts into,
 * queries and deletes from Amenazas.TABLA. onCreate runs the four statements the first time the
 * database is opened. onUpgrade drops and rebuilds the tables, so upgrading the schema discards
 * all stored survey data.
 */
package datos;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class BaseDatos extends SQLiteOpenHelper {

    public BaseDatos(Context context) {
        // Schema version 1 is passed here. Raising it makes the helper call onUpgrade on devices
        // that already have the file, which deletes every stored row.
        super(context, "afrodes.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // None of the statements declares a foreign key, so the tables do not depend on one
        // another and their creation order carries no constraint.
        db.execSQL(Victima.SQL);
        db.execSQL(Vivienda.SQL);
        db.execSQL(Reparacion.SQL);
        db.execSQL(Amenazas.SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each table is dropped by its TABLA name before onCreate rebuilds it, so the new schema
        // starts empty.
        db.execSQL("drop table " + Victima.TABLA);
        db.execSQL("drop table " + Vivienda.TABLA);
        db.execSQL("drop table " + Reparacion.TABLA);
        db.execSQL("drop table " + Amenazas.TABLA);
        // Reuses the creation path so the upgraded schema always matches the SQL constants below.
        onCreate(db);
    }

    /**
     * Holds one row per person. The composite key (tipodoc, documento) allows the same number
     * under two document types, and ccjefe ties the person to a household head.
     */
    public static class Victima implements BaseColumns {
        public static String TABLA = "victimas";
        /**
         * Almost every column is TEXT. miebros_familia is INTEGER and defaults to 1 when an insert
         * omits it. departamento_origen and municipio_origen are INTEGER with no default.
         */
        public static String SQL = "CREATE TABLE " + TABLA + " (" +
                " tipodoc TEXT " +
                ",documento TEXT " +
                ",nombre TEXT " +
                ",genero TEXT " +
                ",fecha_nacimiento TEXT " +
                ",parentesco TEXT " +
                ",trabaja TEXT " +
                ",actividad_economica TEXT " +
                ",empleo_ancestral TEXT " +
                ",empleo_gobierno TEXT " +
                ",programa_empleo TEXT " +
                ",salario TEXT " +
                ",tipo_salario TEXT " +
                ",tiempo_consin_empleo TEXT " +
                ",labor TEXT " +
                ",otro_trabajo TEXT " +
                ",demora_llegar_trabajo TEXT " +
                ",ultimo_nivel_educativo TEXT " +
                ",estudia_actualmente TEXT " +
                ",estudio_actual TEXT " +
                ",salud TEXT " +
                ",eps TEXT " +
                ",ips TEXT " +
                ",tiempo_llegar_ips TEXT " +
                ",discapacidad TEXT " +
                ",pension TEXT " +
                ",etnia TEXT " +
                ",vinculado_programa TEXT " +
                ",fecha_encuesta TEXT " +
                ",departamento TEXT " +
                ",municipio TEXT " +
                ",corregimiento_vereda TEXT " +
                ",regitrado_unidad_de_victimas TEXT " +
                ",solicitado_servicios_como_victima TEXT " +
                ",ccjefe TEXT " +
                ",encuestador TEXT " +
                ",miebros_familia INTEGER DEFAULT 1" +
                ",enfermado TEXT " +
                ",enfermedad TEXT " +
                ",quehizo_curarse TEXT " +
                ",sabe_leer TEXT " +
                ",porque_noestudia TEXT " +
                ",alimentacion_escolar TEXT " +
                ",cuidados TEXT " +
                ",pertenece_org TEXT " +
                ",que_org TEXT " +
                ",representado_org TEXT " +
                ",estadocivil TEXT " +
                ",departamento_origen INTEGER" +
                ",municipio_origen INTEGER" +
                ",corregimiento_origen TEXT " +
                ",orientacionsexual TEXT " +
                ",citologia TEXT " +
                ",planifica TEXT " +
                ",embarazada TEXT " +
                ",ultimoparto TEXT " +
                ",hijos TEXT " +
                ",aborto TEXT " +
                ",aborto_conflicto TEXT " +
                ",recursos_estudio TEXT" +
                ",PRIMARY KEY (tipodoc, documento) )" +
                ";";
    }

    /**
     * Holds one dwelling row per household head, because ccjefe is the primary key. A second
     * insert with the same ccjefe breaks the key and is rejected.
     */
    public static class Vivienda implements BaseColumns {
        public static String TABLA = "vivienda";
        public static String SQL = "CREATE TABLE " + TABLA + " (" +
                "ccjefe TEXT  PRIMARY KEY" +
                ",departamento_vivienda TEXT " +
                ",municipio_vivienda TEXT " +
                ",tipovivienda TEXT " +
                ",tenencia TEXT " +
                ",viviendasubsidio TEXT " +
                ",habitaciones TEXT " +
                ",sanitario TEXT " +
                ",materialtecho TEXT " +
                ",materialexterior TEXT " +
                ",materialpisos TEXT " +
                ",personas TEXT " +
                ",aguaalimentos TEXT " +
                ",dondecocinan TEXT " +
                ",usanparacocinar TEXT " +
                ",energia TEXT " +
                ",acueducto TEXT " +
                ",alcantarillado TEXT " +
                ",aseo TEXT " +
                ",basuras TEXT " +
                ",eventos TEXT " +
                ",conocesubsidios TEXT" +
                " );";
    }

    /**
     * Also keyed only by ccjefe, so each head has at most one row. That row lists the kinds of
     * harm, the actor, the deaths and the reparation details.
     */
    public static class Reparacion implements BaseColumns {
        public static String TABLA = "reparacion";
        public static String SQL = "CREATE TABLE " + TABLA + " (" +
                "ccjefe TEXT  PRIMARY KEY" +

                ",desplazamiento TEXT " +
                ",despojo TEXT " +
                ",desaparicion TEXT " +
                ",perdidabienes TEXT " +
                ",confinamiento TEXT " +
                ",reclutamiento TEXT " +
                ",amenaza TEXT " +
                ",terrorismo TEXT " +
                ",tortura TEXT " +
                ",masacre TEXT " +
                ",secuestro TEXT " +
                ",sexual TEXT " +
                ",actor TEXT " +

                ",muertos TEXT " +
                ",reparacion TEXT " +
                ",detalles TEXT );";
    }

    /**
     * Keyed by ccjefe, so SQLiteDatabase.insert returns -1 for a head who already has a row.
     * AmenazasActivity reports that result as a duplicate.
     */
    public static class Amenazas implements BaseColumns {
        public static String TABLA = "amenazas";
        public static String SQL = "CREATE TABLE " + TABLA + " ( " +
                " ccjefe TEXT PRIMARY KEY" +

                ", amenazas TEXT " +
                ", actor TEXT " +
                ", amenazados TEXT " +
                ", numamenazas TEXT " +
                ", denuncia TEXT " +
                ", proteccion TEXT " +

                ", detalles TEXT " +

                ");";
    }
}
