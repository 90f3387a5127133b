/*
 * Keeps the phone user's support tickets. prepare builds a ticket payload with a random read token
 * and stores it as "pending" in private preferences, and submit posts it. submit accepts the reply
 * only if the server echoes that same token, then records the ticket number and token in a capped
 * list. After a successful submit the matching pending entry is removed. tickets reads the list
 * back through the same number and token checks, and status sends a stored ticket's token as a
 * bearer credential to fetch its state.
 */
package com.fentetor.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class SupportRepository {
    /**
     * Pairs a ticket number with its read token, which status later sends as the bearer
     * credential.
     */
    static final class Ticket { final String number, token; Ticket(String n,String t){number=n;token=t;} }
    static final class Status { final String number,status,reply; Status(String n,String s,String r){number=n;status=s;reply=r;} }
    private final SharedPreferences prefs;
    /**
     * The private preferences hold two keys: "pending" for an unsent payload and "tickets" for the
     * submitted list.
     */
    SupportRepository(Context context){prefs=context.getSharedPreferences("private_support_tickets",Context.MODE_PRIVATE);}

    JSONObject prepare(String category,String message,String customer,String contact,String channel,JSONObject diagnostics) throws Exception {
        // 32 random bytes encode to exactly 43 URL-safe Base64 characters without padding (256
        // bits / 6 = 42.67, rounded up). That is the length submit and tickets require of a token.
        byte[] tokenBytes=new byte[32];new SecureRandom().nextBytes(tokenBytes);String token=Base64.encodeToString(tokenBytes,Base64.URL_SAFE|Base64.NO_PADDING|Base64.NO_WRAP);
        // clientRequestId tags this payload so submit can tell whether the stored pending entry is
        // still this one. A null diagnostics is sent as JSON null with includeDiagnostics false.
        JSONObject payload=new JSONObject().put("clientRequestId",UUID.randomUUID().toString()).put("readToken",token).put("category",category).put("message",message).put("customerRef",customer).put("contact",contact).put("platform","phone").put("appVersion",BuildConfig.VERSION_CODE).put("channelId",channel).put("includeDiagnostics",diagnostics!=null).put("diagnostics",diagnostics==null?JSONObject.NULL:diagnostics);
        // commit writes synchronously and reports failure, so the payload is returned only after
        // it has been stored.
        if(!prefs.edit().putString("pending",payload.toString()).commit())throw new IOException("Pending ticket storage");
        return payload;
    }
    /**
     * Gives null when nothing is stored, when the text exceeds 8192 characters, or when it fails
     * to parse.
     */
    JSONObject pending(){try{String text=prefs.getString("pending","");return text.isEmpty()||text.length()>8192?null:new JSONObject(text);}catch(Exception ignored){return null;}}
    /**
     * Refuses bodies over 16384 bytes before connecting and accepts only 200 or 201. The reply
     * must carry a number and token matching the patterns, with the token equal to the one sent,
     * or a SecurityException follows. The ticket then goes to the front of the list, replacing any
     * entry with the same number, and the list is cut to the 20 newest. Pending is cleared only if
     * its clientRequestId still matches, so a newer prepare is not lost.
     */
    Ticket submit(JSONObject payload)throws Exception{byte[] body=payload.toString().getBytes("UTF-8");if(body.length>16384)throw new IllegalArgumentException("Ticket size");HttpURLConnection c=Net.connection("https://tv.broadcaster.example/api/support/tickets");c.setRequestMethod("POST");c.setDoOutput(true);c.setRequestProperty("Content-Type","application/json");c.setFixedLengthStreamingMode(body.length);JSONObject response;try{try(OutputStream out=c.getOutputStream()){out.write(body);}int code=c.getResponseCode();if(code!=200&&code!=201)throw new IOException("Support HTTP "+code);try(InputStream in=c.getInputStream()){response=new JSONObject(new String(Net.read(in,16384),"UTF-8"));}}finally{c.disconnect();}String number=response.getString("ticketNumber"),token=response.getString("readToken");if(!number.matches("HT-[0-9]{8}-[A-F0-9]{12}")||!token.matches("[A-Za-z0-9_-]{43}")||!token.equals(payload.getString("readToken")))throw new SecurityException("Ticket identity");Ticket ticket=new Ticket(number,token);List<Ticket> list=tickets();for(int i=list.size()-1;i>=0;i--)if(list.get(i).number.equals(number))list.remove(i);list.add(0,ticket);while(list.size()>20)list.remove(list.size()-1);JSONArray array=new JSONArray();for(Ticket t:list)array.put(new JSONObject().put("number",t.number).put("token",t.token));SharedPreferences.Editor editor=prefs.edit().putString("tickets",array.toString());JSONObject pending=pending();if(pending!=null&&pending.optString("clientRequestId").equals(payload.optString("clientRequestId")))editor.remove("pending");if(!editor.commit())throw new IOException("Ticket storage");return ticket;}
    /**
     * Over-long or unparsable text yields an empty list, and at most 20 entries are read. Entries
     * failing the patterns are skipped, and a malformed entry ends reading but keeps the entries
     * collected before it.
     */
    List<Ticket> tickets(){List<Ticket> out=new ArrayList<>();try{String text=prefs.getString("tickets","[]");if(text.length()>8192)return out;JSONArray array=new JSONArray(text);for(int i=0;i<Math.min(20,array.length());i++){JSONObject object=array.getJSONObject(i);String number=object.getString("number"),token=object.getString("token");if(number.matches("HT-[0-9]{8}-[A-F0-9]{12}")&&token.matches("[A-Za-z0-9_-]{43}"))out.add(new Ticket(number,token));}}catch(Exception ignored){}return out;}
    /**
     * Non-200 answers raise IOException. The reply must name the same ticket, have status new,
     * working or resolved, and a reply of at most 4000 characters; otherwise a SecurityException
     * follows.
     */
    Status status(Ticket ticket)throws Exception{HttpURLConnection c=Net.connection("https://tv.broadcaster.example/api/support/tickets/"+ticket.number);c.setRequestProperty("Authorization","Bearer "+ticket.token);try{if(c.getResponseCode()!=200)throw new IOException("Support unavailable");JSONObject object;try(InputStream in=c.getInputStream()){object=new JSONObject(new String(Net.read(in,16384),"UTF-8"));}String status=object.getString("status"),reply=object.getString("reply");if(!ticket.number.equals(object.getString("ticketNumber"))||!(status.equals("new")||status.equals("working")||status.equals("resolved"))||reply.length()>4000)throw new SecurityException("Support response");return new Status(ticket.number,status,reply);}finally{c.disconnect();}}
}
