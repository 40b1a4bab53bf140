package model;

/**
 * One victim as a row of the lists: the document is the type and number joined, as the local
 * table and the server's search both give it.
 */
public class Victimas {

    private String documento;
    private String nombre;
    private String municipio;
    private String ccjefe;
    private String json;

    public String getDocumento() {
        return documento;
    }

    public void setDocumento(String documento) {
        this.documento = documento;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getMunicipio() {
        return municipio;
    }

    public void setMunicipio(String municipio) {
        this.municipio = municipio;
    }

    public String getCcjefe() {
        return ccjefe;
    }

    public void setCcjefe(String ccjefe) {
        this.ccjefe = ccjefe;
    }

    public String getJson() {
        return json;
    }
}
