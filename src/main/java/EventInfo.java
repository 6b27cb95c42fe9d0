/**
 * Plain holder of an id string, an int revision and a short m_howoften.
 */
class EventInfo {
    String m_id;
    int m_revision;
    short m_howoften;
}
