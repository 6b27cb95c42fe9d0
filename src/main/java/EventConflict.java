/*
 * Records one event occurrence that conflicts with either a set of users or a single contact. Each
 * constructor sets one of the two and leaves the other null, and EventDialogDisplayGenerator uses
 * that null to choose how to render the conflict.
 */
import java.util.Vector;

/**
     One conflicting occurrence of an event, together with either the
     users or the contact it conflicts with.
*/


public class EventConflict
{
    private EventOccurance m_occurance;
    private Vector m_namesInConflict;
    private OTPEvent m_event;
    private OTPContact m_contactInConflict;

    EventConflict(EventOccurance occurance,Vector namesInConflict,
                  OTPEvent event) {
        // Builds a new EventOccurance from the argument instead of storing the caller's reference.
        m_occurance = new EventOccurance(occurance);
        m_namesInConflict = namesInConflict;
        m_event = event;
        m_contactInConflict = null;
    }

    EventConflict(EventOccurance occurance,OTPContact contactInConflict,
                  OTPEvent event) {
        m_occurance = new EventOccurance(occurance);
        m_contactInConflict = contactInConflict;
        m_event = event;
        m_namesInConflict = null;
    }

    EventOccurance GetOccurance()
    {
        return m_occurance;
    }

    Vector GetNamesInConflict()
    {
        return m_namesInConflict;
    }

    OTPContact GetContactInConflict()
    {
        return m_contactInConflict;
    }

    OTPEvent GetEvent()
    {
        return m_event;
    }
}
