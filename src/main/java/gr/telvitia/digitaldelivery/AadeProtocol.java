/*
 * Builds the request paths and XML bodies for the delivery-note methods and turns the XML replies
 * into plain results. Every builder first passes the QR link through qr and escapes each text
 * value through xml, so bad input is refused before any request is formed. Replies go through
 * parse. Then status turns a status reply into a Status with readable history lines, and
 * submission sorts a submission reply into confirmed, definitely failed or undetermined. TEST and
 * PROD are the base URLs the client puts in front of each path.
 */
package gr.telvitia.digitaldelivery;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class AadeProtocol {
    public static final String TEST = "https://mydataapidev.aade.gr/";
    public static final String PROD = "https://mydatapi.aade.gr/myDATA/";
    private AadeProtocol() {}

    /**
     * Accepts only an absolute https URI with a host, no user-info part, at most 8192 characters
     * and no line breaks, and returns the trimmed value. Any failure, including a URI syntax
     * error, becomes the same IllegalArgumentException.
     */
    public static String qr(String url) {
        String v = url.trim();
        try {
            URI u = new URI(v);
            if (!"https".equalsIgnoreCase(u.getScheme()) || u.getHost() == null
                    || u.getRawUserInfo() != null || v.length() > 8192
                    || v.indexOf('\n') >= 0 || v.indexOf('\r') >= 0) throw new Exception();
            return v;
        } catch (Exception x) {
            throw new IllegalArgumentException("Σάρωσε έγκυρο QR δελτίου με σύνδεσμο HTTPS.");
        }
    }

    public static String statusPath(String qr) {
        try {
            // The validated link is form-encoded as the qrUrl query parameter; UTF-8 is a standard
            // charset, so the catch does not run in practice.
            return "GetDeliveryNoteStatus?qrUrl="+URLEncoder.encode(qr(qr),"UTF-8");
        } catch (UnsupportedEncodingException e) { throw new AssertionError(e); }
    }

    /**
     * Checks a nine-digit number by its last digit and rejects all zeros. Digits one to eight are
     * weighted 256 down to 2, and the sum, taken mod 11 and then mod 10, must equal the ninth
     * digit. For 123456783 the sum is 1004, 1004 mod 11 is 3, and the last digit is 3, so it
     * passes.
     */
    public static boolean vat(String v) {
        if(!v.matches("[0-9]{9}")||v.equals("000000000")) return false;
        int s=0;
        for(int i=0;i<8;i++) s+=(v.charAt(i)-'0')*(1<<(8-i));
        return s%11%10==v.charAt(8)-'0';
    }

    /**
     * Refuses control characters below 0x20 other than tab, LF and CR, which XML 1.0 cannot carry,
     * then escapes the five markup characters.
     */
    public static String xml(String v) {
        for(int i=0;i<v.length();i++) if(v.charAt(i)<0x20 && v.charAt(i)!='\t' && v.charAt(i)!='\n' && v.charAt(i)!='\r')
            throw new IllegalArgumentException("Μη έγκυρος χαρακτήρας.");
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped a second time.
        return v.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&apos;");
    }

    private static String tag(String name,String value){return "<"+name+">"+xml(value)+"</"+name+">";}
    private static String doc(String root,String body){return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><"+root+">"+body+"</"+root+">";}

    public static String transfer(String qr,String vehicle,int type,String carrier) {
        // The vehicle is trimmed and must hold 1 to 50 characters, the type must be 1 to 7, and
        // the carrier number must pass vat. One message covers all three checks.
        if(vehicle.trim().isEmpty()||vehicle.trim().length()>50||type<1||type>7||!vat(carrier)) throw new IllegalArgumentException("Έλεγξε το μεταφορικό μέσο και το ΑΦΜ μεταφορέα.");
        return doc("Transport",tag("qrUrl",qr(qr))+"<transportDetail>"+tag("vehicleNumber",vehicle.trim())+tag("transportType",Integer.toString(type))+tag("carrierVatNumber",carrier)+"</transportDetail>");
    }
    /**
     * Only FULL, PARTIAL or NONE are accepted, and the deliveredWithoutRecipient element is
     * written only when noRecipient is true.
     */
    public static String outcome(String qr,String value,boolean noRecipient){if(!value.equals("FULL")&&!value.equals("PARTIAL")&&!value.equals("NONE"))throw new IllegalArgumentException("Αποτέλεσμα");return doc("ConfirmDeliveryOutcomeRequest",tag("qrUrl",qr(qr))+tag("outcome",value)+(noRecipient?tag("deliveredWithoutRecipient","true"):""));}
    /**
     * An empty reason leaves out rejectionReason entirely. The 150 limit counts chars before
     * escaping, so the escaped text can be longer.
     */
    public static String reject(String qr,String reason){if(reason.length()>150)throw new IllegalArgumentException("Η αιτιολογία επιτρέπεται έως 150 χαρακτήρες.");return doc("RejectDeliveryNoteRequest",tag("qrUrl",qr(qr))+(reason.isEmpty()?"":tag("rejectionReason",reason)));}
    /**
     * Replies over 2,000,000 characters, or holding a DOCTYPE or ENTITY declaration in any letter
     * case, are refused before parsing, and the entity resolver fails any external entity lookup.
     * The parser is namespace-aware, so elements can be matched by local name whatever their
     * prefix.
     */
    public static Document parse(String xml)throws Exception{if(xml.length()>2_000_000||xml.toUpperCase(Locale.ROOT).contains("<!DOCTYPE")||xml.toUpperCase(Locale.ROOT).contains("<!ENTITY"))throw new IllegalArgumentException("Μη αποδεκτή απάντηση XML.");DocumentBuilderFactory f=DocumentBuilderFactory.newInstance();f.setNamespaceAware(true);f.setExpandEntityReferences(false);DocumentBuilder b=f.newDocumentBuilder();b.setEntityResolver((p,s)->{throw new SAXException("External entities disabled");});return b.parse(new InputSource(new StringReader(xml)));}
    /**
     * Returns the trimmed text of the first descendant with this local name in any namespace, in
     * document order, or an empty string when there is none. A same-named element nested inside an
     * earlier sibling is therefore picked first.
     */
    public static String value(Element e,String name){NodeList n=e.getElementsByTagNameNS("*",name);return n.getLength()==0?"":n.item(0).getTextContent().trim();}
    /**
     * The short event name and the method name of the same event map to one label; unknown event
     * types are returned unchanged.
     */
    public static String eventLabel(String event){switch(event){case "RegisterTransfer":return"Έναρξη / Μεταφόρτωση";case "ConfirmOutcome":case "ConfirmDeliveryOutcome":return"Παράδοση / Παραλαβή";case "Rejection":case "RejectDeliveryNote":return"Ολική απόρριψη";case "RegisterTransferReturn":return"Μεταφορά επιστροφής";case "ConfirmReturn":return"Επιβεβαίωση επιστροφής";case "GetDeliveryNoteStatus":return"Έλεγχος κατάστασης";}return event;}

    /**
     * mark and state are always non-empty once built by status, dispatch may be empty, and events
     * holds one three-line string per history entry.
     */
    public static class Status{ public final String mark,state,dispatch;public final List<String> events; Status(String mark,String state,String dispatch,List<String> events){this.mark=mark;this.state=state;this.dispatch=dispatch;this.events=events;}}
    /**
     * The root must be GetDeliveryNoteStatusResponse, and both status and invoiceMark must be
     * non-empty. Each lifecycleHistory entry becomes three lines: the timestamp, then the label
     * with the actor number, then MARK, with the outcome added only when present.
     */
    public static Status status(String xml)throws Exception{Element e=parse(xml).getDocumentElement();if(!"GetDeliveryNoteStatusResponse".equals(e.getLocalName()))throw new IllegalArgumentException("Η ΑΑΔΕ δεν επέστρεψε κατάσταση δελτίου.");String s=value(e,"status");String m=value(e,"invoiceMark");if(s.isEmpty()||m.isEmpty())throw new IllegalArgumentException("Ελλιπής απάντηση κατάστασης.");List<String> out=new ArrayList<>();NodeList hs=e.getElementsByTagNameNS("*","lifecycleHistory");for(int i=0;i<hs.getLength();i++){Element h=(Element)hs.item(i);out.add(value(h,"eventTimestamp")+"\n"+eventLabel(value(h,"eventType"))+" · ΑΦΜ "+value(h,"actorVat")+"\nMARK: "+value(h,"mark")+(value(h,"outcome").isEmpty()?"":" · "+value(h,"outcome")));}
        // Numeric status codes become names, and a code with no case here, such as 6, is kept as
        // received.
        s=switch(s){case"1"->"Registered";case"2"->"Cancelled";case"3"->"InTransit";case"4"->"Rejected";case"5"->"DeliveredByCarrier";case"7"->"FailedDelivery";case"8"->"Completed";case"9"->"InTransit (Return)";default->s;};return new Status(m,s,value(e,"dispatchTimestamp"),out);}
    /**
     * success and definiteError are never both true; both false means the result is undetermined
     * and the status needs to be checked.
     */
    public static class Submission{public final boolean success,definiteError;public final String detail;Submission(boolean ok,boolean bad,String d){success=ok;definiteError=bad;detail=d;}}
    /**
     * Success needs statusCode Success and a positive integer with no leading zero in the given
     * field, such as 400001 but not 0. ValidationError or XMLSyntaxError is a definite failure.
     * Another root, a response count other than one, or any other code gives an undetermined
     * result.
     */
    public static Submission submission(String xml,String field)throws Exception{Element e=parse(xml).getDocumentElement();if(!"ResponseDoc".equals(e.getLocalName()))return new Submission(false,false,"Μη αναγνωρίσιμη απάντηση ΑΑΔΕ.");NodeList r=e.getElementsByTagNameNS("*","response");if(r.getLength()!=1)return new Submission(false,false,"Απαιτείται έλεγχος των επιμέρους απαντήσεων.");Element x=(Element)r.item(0);String code=value(x,"statusCode");String mark=value(x,field);if(code.equals("Success")&&mark.matches("[1-9][0-9]*"))return new Submission(true,false,"Επιβεβαιώθηκε από ΑΑΔΕ. MARK: "+mark);if(code.equals("ValidationError")||code.equals("XMLSyntaxError"))return new Submission(false,true,code+"\n"+x.getTextContent().trim());return new Submission(false,false,"Χρειάζεται έλεγχος κατάστασης.\n"+x.getTextContent().trim());}
}
