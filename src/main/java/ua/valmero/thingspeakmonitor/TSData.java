package ua.valmero.thingspeakmonitor;

// Класс для хранения данных, полученных из API Thingspeak
public class TSData {
    /**
     * All values are held as text. Numbers and dates are not parsed in this class.
     */
    public String channelName; // Наименования канала
    public String fieldName;  // Наименование поля
    public String fieldData;  // Данные в поле за последний период
    public String fieldName2; // Наименование второго поля
    public String fieldData2; // Данные второго поля
    public String updateDate;  // Дата и время изменения данных
    public String updateDate2; // Дата и время изменения данных второго поля
}
