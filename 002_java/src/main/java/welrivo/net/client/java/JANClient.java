/*
 * Uploads an image, or each image unpacked from a tar archive, to a remote web service and saves
 * the calibration results the service returns. main checks the argument, unpacks a tar into the
 * out directory when needed, and calls newSession once per image. newSession logs in with the
 * apikey, uploads the file, polls the job status, then fetches result files, annotations and
 * calibration for each successful job. The steps pass data through static fields (session, subid,
 * jobids, jobstaties, fileName, racenter, deccenter), so they must run in that order and for one
 * image at a time. Settings come from config.properties, which every constructor call reads again.
 */
package welrivo.net.client.java;

import com.zenvidex.jascom.Telescope;
import com.zenvidex.jascom.helper.Chooser;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;

public class JANClient {
    
    static final String version = "$Rev: 949 $";
    static final Logger log=Logger.getLogger(JANClient.class);
    /**
     * When true, the four result-file downloads are skipped, but annotations and calibration are
     * still fetched and written.
     */
    static boolean nofits=false;
    static String url="http://nova.welrivo.net";
    static String apikey="xxxxxxxxxx";
    /**
     * Filled by newSession from loginPost; an empty value or the text "None" ends the program.
     */
    static String session="";
    static String fileName="test_jpg.jpg";
    static String subid="";
    /**
     * jobids and jobstaties are parallel arrays: index i of one belongs to index i of the other.
     * Each starts as a single empty element, so testResult finds no finished job before the first
     * poll.
     */
    static String[] jobids={""};
    static String[] jobstaties={""};
    static String[] user_images={""};
    static String userid="";    
    /**
     * Separator for the per-image csv files; the combined output.csv built in outputCSV uses
     * commas instead.
     */
    static String delimiter=";";
    /**
     * Pause in milliseconds before each status poll. Together with howManyTimes it caps the wait:
     * 10000 ms × 10 polls is about 100 s before newSession gives up. setConfig replaces both
     * defaults.
     */
    static Long waitingTime=10000L;
    static int howManyTimes=10;
    static boolean debug=false;
    /**
     * Output directory. setConfig makes sure it ends in "/", so file names are appended to it
     * directly.
     */
    static String out="./";
    static boolean ascom=false;
    /**
     * Center right ascension and declination, in degrees, from the most recent getCalibration
     * call; newSession reads them for the telescope sync.
     */
    static double racenter;
    static double deccenter;
    /**
     * DecimalFormat with only a pattern uses the default locale's symbols, so the decimal
     * separator may come out as a comma; getCalibration converts such commas for the CSV.
     */
    DecimalFormat dfRF=new DecimalFormat("#.##");
    DecimalFormat dfRF3=new DecimalFormat("#.###");
    /**
     * Collects one row per successful job across all images of a tar run. It is written to
     * output.csv only at the end of the tar branch of main.
     */
    static StringBuilder outputCSV=new StringBuilder();
    
    /**
     * Each new instance reloads the log4j settings and config.properties; newSession creates one
     * instance per image, so both files are read again for every image.
     */
    public JANClient(){
	PropertyConfigurator.configure("./log4j.properties");
        setConfig();        
    }

    public static void main(String[] args) {
        // Without arguments this line is skipped, and args[0] in the try block below throws
        // instead.
        if(args.length>0) System.out.println(args[0]);
    	JANClient client=new JANClient();
        try {
	    // Both a missing argument (index exception) and a path that is not a regular file end in
	    // janclient_exit, which stops the process.
	    File f=new File(args[0]);
    	    if(!f.isFile()) {
		client.janclient_exit();
	    }
	} catch (Exception e) {
	    client.janclient_exit();
	}
        fileName=args[0];
        List list=new ArrayList();
        // Any name that contains ".tar" after its first character is treated as an archive; for
        // example "input.tar" gives index 5. An archive that yields no entries falls through to
        // the single-image branch with the tar file itself.
        if(fileName.indexOf(".tar")>0){
            list=untar(fileName,out);
        }
        System.out.print("Java Welrivo.net Client "+version+" is running .");
        log.info("---------------- next task ------------------------------");
	log.info("Java Welrivo.net Client "+version+" is running for :"+fileName);
        if(list.isEmpty()){
            // Results are named after the image alone, so they are saved in out wherever it lies.
            fileName=new File(args[0]).getName();
            newSession(args[0]);
            // A single-image run ends here whatever newSession returned.
            System.exit(0);
        } else {
            Iterator it=list.iterator();
            // Two header lines; the first places the "Image center" label over the RA and DEC
            // columns.
            outputCSV.append(",,Image center,\nImage,job id,RA,DEC\n");
            while(it.hasNext()){
                fileName=(String)it.next();
               	// Entry names are relative to out, where untar wrote them, so the results for an
               	// image in a subfolder of the archive land beside that image.
               	newSession(out+fileName);
            }
	    // The local out stream hides the static field out, so the directory is referred to as
	    // JANClient.out.
	    try(FileOutputStream out = new FileOutputStream(JANClient.out+"output.csv"); 
		BufferedOutputStream bufferedOutStream=new BufferedOutputStream(out)){
		byte[] bytes = outputCSV.toString().getBytes();
		bufferedOutStream.write(bytes);
		bufferedOutStream.flush();
		out.close();
		}catch (Exception e) {
		System.out.println(e.toString());
		log.error(e);
	    }                      
            System.exit(0);
        }
    }
    
    /**
     * Returns false only when an exception escapes the steps below, such as a
     * NumberFormatException from getCalibration. In a tar run the next image then proceeds. An
     * empty session or a poll that never succeeds ends the whole process instead.
     */
    private static boolean newSession(String localFileName){
        JANClient client=new JANClient();
         try {
        // loginPost gives "" when it cannot read a session, because jsonGetValue returns "" on any
        // parse failure.
        session=client.loginPost();
        System.out.print(".");
        if(!session.isEmpty()&&!session.equals("None")){
            subid=client.postFile(session, localFileName);
        }else{
            System.out.println("The session is empty for the configured apikey.\n");
            log.error("The session is empty for the configured apikey");
            System.exit(0);
        }
        System.out.print(".");
        // An empty subid means the upload failed or returned no id; no results are fetched and the
        // method still returns true.
        if(!subid.isEmpty()&&!subid.equals("")) {
            boolean b=false;
            // Each round sleeps first, so at least one waitingTime passes before the first query.
            // The job ids are fetched again every round because a submission may have no jobs yet.
            for(int i=0;i<howManyTimes;i++){
               Thread.sleep(waitingTime);
               jobids=client.getJobids(subid); //each image by batch processing can generate more jobs for one subid
               jobstaties=client.getJobStaties();
               System.out.print(".");
               // testResult succeeds as soon as any single job reports "success"; jobs still
               // running are then skipped by the loop below, which handles only "success".
               b=client.testResult();
               if(b)break;
            }
            if(!b){
                System.out.print("Attention ! : The job results are not reached.\n"
                                + " The run must be repeated, sorry. \n");
                log.error("The job results are not reached. The run must be repeated for file:"+localFileName);
                System.exit(0);
            }
            if(debug){ System.out.print("\nSubmission ID:"+subid+"\n"); }
            // Every job of one image writes to the same names derived from fileName, so a later
            // successful job replaces the files of an earlier one.
            for(int i=0;i<jobids.length;i++){
                if(jobstaties[i].equals("success")){
                    if(!nofits){
                        // The download URL is url + suburl + jobid, for example url + "/wcs_file/"
                        // + jobid. replaceSuffix turns "M42.jpg" into "M42.WCS.fits".
                        client.getFile(jobids[i],new File(out+client.replaceSuffix(fileName,"WCS.fits")),"/wcs_file/");
                        System.out.print(".");
                        client.getFile(jobids[i],new File(out+client.replaceSuffix(fileName,"ANNOTATED_FULL.jpg")),"/annotated_full/");
                        System.out.print(".");
                        client.getFile(jobids[i],new File(out+client.replaceSuffix(fileName,"AXY.fits")),"/axy_file/");
                        System.out.print(".");
                        client.getFile(jobids[i],new File(out+client.replaceSuffix(fileName,"NEW-IMAGE.fits")),"/new_fits_file/");	   
                    }	   
                    System.out.print(".");
                    // Both calls name their output files from the static fileName; getCalibration
                    // also sets racenter and deccenter and appends the image's row to outputCSV.
                    client.getAnnotations(jobids[i]);
                    System.out.print(".");
                    client.getCalibration(jobids[i]);
                    if(ascom){
                        // racenter and deccenter are the static fields that getCalibration just
                        // set, so this call must come after getCalibration. The sync takes the
                        // right ascension in hours, so racenter's degrees are divided by 15.
                        client.synchronization(racenter/15, deccenter);
                    }
                }
            }
            return true;
        } else {
            return true;
        }
        }catch(Exception e){
            System.out.println("main:"+e);
            log.error(e);
            return false;
        }
    }
    
    /**
     * Writes each regular entry under localOut and returns the entry names, relative to localOut,
     * in archive order. Any exception stops the loop and returns the names gathered so far. A name
     * is added before its bytes are written, so an entry whose write failed can still be in the
     * list.
     */
    private static List untar(String localFileName,String localOut){
        List pictures=new ArrayList();
        try(FileInputStream fisTar = new FileInputStream(new File(localFileName));
            TarArchiveInputStream myTarFile=new TarArchiveInputStream(fisTar);){
            TarArchiveEntry entry = null;
            int offset;
            FileOutputStream outputFile=null;
            // Canonical paths resolve ".." and links, so the prefix test below compares real
            // locations. With out "./res/", an entry "../x.jpg" resolves outside res and is
            // skipped without being listed.
            File baseDir=new File(localOut).getCanonicalFile();
            //read every single entry in TAR file
            while ((entry = myTarFile.getNextTarEntry()) != null) {
                String individualFiles = entry.getName();
                // Plain concatenation works because setConfig guarantees that out ends in "/".
                File targetFile=new File(localOut+individualFiles).getCanonicalFile();
                if(!targetFile.toPath().startsWith(baseDir.toPath()) || targetFile.equals(baseDir)){
                    System.out.println("File in TAR File is outside of the output directory: " + individualFiles);
                    log.error("File in TAR File is outside of the output directory: " + individualFiles);
                    continue;
                }
                // A folder is made when a file inside it is written, so its own entry is skipped.
                if(entry.isDirectory()) continue;
                // The entry size is cast to int and the whole entry is held in memory before it is
                // written.
                byte[] content = new byte[(int) entry.getSize()];
                offset = 0;
                System.out.println("File Name in TAR File is: " + individualFiles);
		log.info("File Name in TAR File is: " + individualFiles);
                pictures.add(individualFiles);
                //Read out the entire length of each individual file within
                //the TAR file and place it into an array
                IOUtils.readFully(myTarFile, content, offset,
                content.length - offset);
                //Once the above is done, write that array to a file
                //named from the String individualFiles
                targetFile.getParentFile().mkdirs();
                outputFile = new FileOutputStream(targetFile);
                IOUtils.write(content, outputFile);
		outputFile.close();
            }
         }catch (Exception ep){
             System.out.println(ep.toString());
	     log.error(ep);
         }
        return pictures;
    }
   
    /**
     * Reads ./config.properties. Settings are assigned in order, so a parse failure, such as a
     * missing waitingTime, which gives Long.parseLong(null), leaves every later setting at its
     * previous value. A missing file only prints and logs the error.
     */
    private void setConfig(){
        Properties prop;
        try{
            prop=new Properties();
            FileInputStream stream=new FileInputStream("./config.properties");
            prop.load(stream);
            stream.close();
            apikey=prop.getProperty("apikey");
            // url is the only setting with a fallback; the others become null or false when their
            // key is absent.
            url=prop.getProperty("url",url);
            waitingTime=Long.parseLong(prop.getProperty("waitingTime"));
            howManyTimes=Integer.parseInt(prop.getProperty("howManyTimes"));
            debug=Boolean.parseBoolean(prop.getProperty("debug"));
            out=prop.getProperty("out");
            ascom=Boolean.parseBoolean(prop.getProperty("ascom"));
	    nofits=Boolean.parseBoolean(prop.getProperty("nofits"));
	    try{
		// A missing "out" key makes new File(null) throw a NullPointerException, which the catch
		// below turns into an exit.
		File f=new File(out);
		if(!f.isDirectory()){
		    System.out.println("The directory out = "+out+" does not exist. ");
		    log.error("The directory out = "+out+" does not exist. ");
		    System.exit(0);
		}
	    }catch(Exception eout){
		System.err.println(eout);
	        log.error(eout);
	        System.exit(0);
	    }
	    // Adds a trailing slash when the last "/" is not the final character. "./res" becomes
	    // "./res/", and "res" (lastIndexOf gives -1) becomes "res/".
	    int n=out.lastIndexOf("/");
            if(n!=out.length()-1) out=out+"/";       
        }catch(IOException|NumberFormatException e)
            {
            System.out.println(e.getMessage());
            log.error(e);
            }

    }
    
     /**
      * Keeps everything up to and including the last dot and appends suffix, so ("out/M42.jpg",
      * "calibration.csv") gives "out/M42.calibration.csv". A name with no dot at all ends the
      * program.
      */
     String replaceSuffix(String fileName, String suffix){
           int lastPointPosition=fileName.lastIndexOf(".");
           if(lastPointPosition<0)
           {
               System.out.println("The name of image file is NOT correct:"+fileName);
               log.error("The name of image file is NOT correct:"+fileName);
               System.exit(0);
           }
           StringBuilder sb=new StringBuilder();
           sb.append(fileName.substring(0,lastPointPosition+1));
           sb.append(suffix);    
           return sb.toString();
    }
     
    /**
     * Body of the login request: a JSON object holding just the apikey.
     */
    static JSONObject getLoginJSON(String s){
        JSONObject obj = new JSONObject();
        obj.put("apikey",s);
        return obj;
    }   
    
    /**
     * Posts a form field "request-json" holding the apikey JSON to url + "/api/login" and reads
     * only the first line of the reply. It then returns the reply's "session" value, or "" when no
     * session can be read.
     */
    String loginPost(){ 
        StringBuilder sb=new StringBuilder();        
        try {
           URL u=new URL(url+"/api/login");
           URLConnection uc=u.openConnection();
           uc.setDoOutput(true); 
           uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");           
           try(PrintWriter pw=new PrintWriter(uc.getOutputStream())) {
              JSONObject jsonObject = getLoginJSON(apikey); 
              pw.println("request-json="+jsonObject.toJSONString());
           } 
           try(BufferedReader in=new BufferedReader(new InputStreamReader(uc.getInputStream()));) {
              String res;
              res=in.readLine();
              sb.append(res);
              if(debug) System.out.println(res);
           }              
        }catch(Exception e){
            System.out.println("Login:"+e);
            log.error("login:"+e);
        }
        return jsonGetValue(sb.toString(),"session");
    }
   
    /**
     * Parses sjson as a top-level JSON object and returns the string form of the value whose
     * lower-cased key equals key, so key must be given in lower case. Nested arrays come back as
     * their text, which callers strip of brackets. Returns "" when nothing matches or parsing
     * fails.
     */
    String jsonGetValue(String sjson,String key){
        String value="";
        try{
            JSONParser parser=new JSONParser();
            ContainerFactory containerFactory = new ContainerFactory(){
              public List creatArrayContainer(){
                return new LinkedList();
              }
              public Map createObjectContainer() {
                return new LinkedHashMap();                
              }
            };
            Map json=(Map)parser.parse(sjson, containerFactory);
            Iterator iter=json.entrySet().iterator();
            while(iter.hasNext()){
              Map.Entry entry=(Map.Entry)iter.next();
              if(entry.getKey().toString().toLowerCase().equals(key))
              {
                  value=entry.getValue().toString();
              }             
            }
        }catch(Exception e){    
            // This is the parser's message for text that starts with "<", such as an HTML page
            // instead of JSON; it is only logged as a warning, while other parse errors are also
            // printed.
            if(e.toString().equals("Unexpected character (<) at position 0.")){
                log.warn("jsonGetValue:"+e);
            } else {            
                System.out.println(e);
                log.error("jsonGetValue:"+e);
            }
        } 
       if(debug) System.out.println("get value through key:"+key+" value="+value);
       return value;
    }
 
    /**
     * Sends a multipart POST to url + "/api/upload/" with the upload JSON and the image file, and
     * returns the "subid" from the reply. The body is read only on status 200; any other status
     * leaves result empty, so "" is returned.
     */
    String postFile(String session,String fileName) throws Exception{
        int GOOD_RETURN_CODE=200;
        File imageFile=new File(fileName);
        HttpClient httpclient=new DefaultHttpClient();        
        JSONObject jsonObject=getUploadJSON(session);
        HttpPost httppost=new HttpPost(url+"/api/upload/");
        
        MultipartEntity reqEntity=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        reqEntity.addPart("request-json", new StringBody(jsonObject.toJSONString(),"application/json",Charset.defaultCharset()));
        // The full local path given in fileName is sent as the file name of the upload part.
        reqEntity.addPart("file", new FileBody(imageFile, fileName, "application/octet-stream", Charset.defaultCharset().toString()));
        httppost.setEntity(reqEntity);
        String result="";
        try{
	    HttpResponse response=httpclient.execute(httppost);
            StatusLine statusLine=response.getStatusLine();
            int statusCode=statusLine.getStatusCode();
            StringBuilder builder=new StringBuilder();
           if(statusCode == GOOD_RETURN_CODE){
               HttpEntity entity=response.getEntity();
               try(InputStream content=entity.getContent();
                   BufferedReader reader=new BufferedReader(new InputStreamReader(content));){
                       String line;
                       while((line=reader.readLine()) != null){
                       builder.append(line).append("\n");
                       }
                      }catch (Exception esymbol){
                      System.out.println("postFile esymbol:"+esymbol.getMessage());
                      }
               result=builder.toString();
          }else{
		System.out.println(statusCode);
		log.info("satusCode:"+statusCode);
	  }	
	    
        }catch(IOException|IllegalStateException e){
            System.out.println("postFile:" + e.getMessage());
	    log.error("postFile:"+e);
        }
        // Shut down after both success and a caught failure, so every call releases its
        // connections before the result is parsed.
        httpclient.getConnectionManager().shutdown();
        String success=jsonGetValue(result,"status");
        String subidLocal=jsonGetValue(result,"subid");
        String hash=jsonGetValue(result,"hash");
        if(debug) {
            System.out.println("upload status:"+success);
            System.out.println("upload subid:"+subidLocal);
            System.out.println("upload hash:"+hash);
        }
        return subidLocal;
    }
    
    /**
     * Fixed sharing options sent with every upload, together with the session obtained at login.
     */
    static JSONObject getUploadJSON(String session){
        JSONObject obj = new JSONObject();
        String publicly_visible="y";
        String allow_modifications="d";
        String allow_commercial_use="d";
        obj.put("publicly_visible", publicly_visible);
        obj.put("allow_modifications", allow_modifications);
        obj.put("session", session);
        obj.put("allow_commercial_use", allow_commercial_use);
        return obj;
    }     
    
    /**
     * True when any index has a non-empty job id whose status is "success". The parallel index
     * into jobstaties holds because getJobStaties sizes its array from jobids.
     */
    boolean testResult(){
       boolean b=false;
       for(int i=0;i<jobids.length;i++){
           if(!jobids[i].isEmpty()&&jobstaties[i].equals("success")){
               b=true;
               break;
           }
       }
       return b;
    }
    
    /**
     * Fetches url + "/api/submissions/" + subid and returns the job ids. It also sets userid and
     * user_images, which in this class are only printed in debug mode. A failed request leaves
     * result empty, which yields a single empty id.
     */
    String[] getJobids(String subid){
        StringBuilder builder=new StringBuilder();
        String result="";        
        try {
	    HttpClient httpclient=new DefaultHttpClient();
  	    HttpGet httpget=new HttpGet(url+"/api/submissions/"+subid);
	    HttpResponse response=httpclient.execute(httpget);
	    if(debug) System.out.println("getJobids gets: " + response.getStatusLine());
  	    HttpEntity entity=response.getEntity();
	    try(InputStream content=entity.getContent();
		BufferedReader reader=new BufferedReader(new InputStreamReader(content));){
		String line;
		while((line=reader.readLine()) != null) {
		    builder.append(line).append("\n");
		}
	    }catch (Exception esymbol){
                System.out.println("getJobids symbol:"+esymbol.getMessage());
	        log.error("getJobids symbol:"+esymbol);
	    }    
            result=builder.toString();
            httpclient.getConnectionManager().shutdown();
  	}catch(IOException|IllegalStateException e){
            System.out.println("getJobids:" + e.getMessage());
            log.error("getJobids:" + e.getMessage());
	} 
        String jobs=jsonGetValue(result, "jobs");
        // The jobs array arrives as text such as "[123, 456]". Removing the brackets and splitting
        // on commas and the spaces after them gives the ids. An empty list gives one empty id,
        // which testResult treats as not done.
        jobs=jobs.replaceAll(Pattern.quote("["), "");
        jobs=jobs.replaceAll(Pattern.quote("]"), "");
        if(debug) System.out.println("jobs line:"+jobs);
        String[] jobidsLocal=jobs.split(",\\s*");       
        if(debug && jobidsLocal.length>=1){
            System.out.println("JOB IDs:");
            for(int i=0;i<jobidsLocal.length;i++){
               System.out.println(jobidsLocal[i]);
            }
        }
        
        userid=jsonGetValue(result, "user");
        if(debug) System.out.print("\n Userid:"+userid+"\n");
        
        String user_imagesLocal=jsonGetValue(result, "user_images");
        user_imagesLocal=user_imagesLocal.replaceAll(Pattern.quote("["), "");
        user_imagesLocal=user_imagesLocal.replaceAll(Pattern.quote("]"), "");
        if(debug) System.out.println(" user_images line:"+user_imagesLocal);
        user_images=user_imagesLocal.split(",");  
        if(debug && user_images.length>=1){
            System.out.println("\nuser_images:\n");
            for(int i=0;i<user_images.length;i++){
	       System.out.println(user_images[i]);
            }
        }
        return jobidsLocal;
    }
    
    /**
     * Requests url + "/api/jobs/" + id for each entry of the static jobids, so it must run after
     * newSession has stored the new ids. staties[i] holds the "status" of jobids[i], or "" when
     * that request or its parse failed.
     */
    String[] getJobStaties(){
        String[] staties=new String[jobids.length];
        for(int i=0;i<jobids.length;i++){
            StringBuilder builder=new StringBuilder();
            String result="";        
            try {
	        HttpClient httpclient=new DefaultHttpClient();
  	        HttpGet httpget=new HttpGet(url+"/api/jobs/"+jobids[i]);
	        HttpResponse response=httpclient.execute(httpget);
	        if(debug) System.out.println("getJobSaties gets: " + response.getStatusLine());
  	        HttpEntity entity=response.getEntity();
	        try(InputStream content=entity.getContent();
		    BufferedReader reader=new BufferedReader(new InputStreamReader(content));){
		    String line;
	            while((line=reader.readLine()) != null) {
			    builder.append(line).append("\n");
		    }
                }catch (Exception esymbol){
                    System.out.println("getJobStaties symbol:"+esymbol.getMessage());
	            log.error("getJobStaties symbol:"+esymbol);
	        }    
                result=builder.toString();
                httpclient.getConnectionManager().shutdown();
  	    }catch(IOException|IllegalStateException e){
                System.out.println("getJobStaties:" + e.getMessage());
                log.error("getJobStaties:" + e.getMessage());
		} 
            String status=jsonGetValue(result, "status");
            if(debug&&!jobids[i].isEmpty()) System.out.println(jobids[i]+" "+status);
            staties[i]=status;
        }
        return staties;
    }

   /**
    * Fetches the calibration of one job and parses its values. It sets racenter and deccenter,
    * appends a row to outputCSV, prints and logs a summary, and writes <image>.calibration.csv. A
    * missing ra or dec gives "", whose parseDouble throws out of this method to newSession.
    */
   void getCalibration(String jobid){
        StringBuilder builder=new StringBuilder();
        String result="";        
        try {
	    HttpClient httpclient=new DefaultHttpClient();
  	    HttpGet httpget=new HttpGet(url+"/api/jobs/"+jobid+"/calibration");
	    HttpResponse response=httpclient.execute(httpget);
	    if(debug) System.out.println("getCalibration gets: " + response.getStatusLine());
  	    HttpEntity entity=response.getEntity();
	    try(InputStream content=entity.getContent();
		BufferedReader reader=new BufferedReader(new InputStreamReader(content));){
		String line;
		while((line=reader.readLine()) != null) {
		    builder.append(line).append("\n");
		}
	    }catch (Exception esymbol){
                System.out.println("getCalibration esymbol:"+esymbol.getMessage());
	        log.error("getCalibration esymbol:"+esymbol);
	    }    
            result=builder.toString();
            httpclient.getConnectionManager().shutdown();
  	}catch(IOException|IllegalStateException e){
            System.out.println("getCalibration:" + e.getMessage());
            log.error("getCalibration:" + e.getMessage());
	} 
        String parity=jsonGetValue(result, "parity");
        String orientation=jsonGetValue(result, "orientation");
        String pixscale=jsonGetValue(result, "pixscale");
        String radius=jsonGetValue(result, "radius");
        String radecimal=jsonGetValue(result, "ra");
        String decdecimal=jsonGetValue(result, "dec");
       
        racenter=Double.parseDouble(radecimal);
        deccenter=Double.parseDouble(decdecimal);
       
        String sracenter=dfRF3.format(Double.parseDouble(radecimal));
        // Turns a locale comma into a dot so the value stays in one column of the comma-separated
        // output.csv; for example "83,633" becomes "83.633".
        sracenter=sracenter.replaceAll(",", ".");
        String sdecdecimal=dfRF3.format(Double.parseDouble(decdecimal));
        sdecdecimal=sdecdecimal.replaceAll(",", ".");
        outputCSV.append(fileName).append(",").append(jobid).append(",").append(sracenter)
                .append(",").append(sdecdecimal).append("\n");
        if(debug) System.out.println("Job "+jobid);
        System.out.println("\nImage "+fileName+"\nCalibration of the image:");
        System.out.println("     Orientation: Up is "+dfRF.format(Double.parseDouble(orientation))+" degrees E of N");
        System.out.println("     Pixscale    "+dfRF.format(Double.parseDouble(pixscale))+"(arcsec/pixel)");
        System.out.println("     Radius      "+dfRF3.format(Double.parseDouble(radius))+"(deg)");
        System.out.println("     Center RA(deg/hms)     "+dfRF3.format(Double.parseDouble(radecimal))+"(deg) "+deg2HMS(Double.parseDouble(radecimal)));
        System.out.println("     Center DEC(deg/hms)    "+dfRF3.format(Double.parseDouble(decdecimal))+"(deg) "+deg2HMS(Double.parseDouble(decdecimal)));
        StringBuilder sb=new StringBuilder();
        
        log.info("Image "+fileName);
        log.info("     Orientation: Up is "+dfRF.format(Double.parseDouble(orientation))+" degrees E of N");
        log.info("     Pixscale    "+dfRF.format(Double.parseDouble(pixscale))+"(arcsec/pixel)");
        log.info("     Radius      "+dfRF3.format(Double.parseDouble(radius))+"(deg)");
        log.info("     Center RA(deg/hms)     "+dfRF3.format(Double.parseDouble(radecimal))+"(deg) "+deg2HMS(Double.parseDouble(radecimal)));
        log.info("     Center DEC(deg/hms)    "+dfRF3.format(Double.parseDouble(decdecimal))+"(deg) "+deg2HMS(Double.parseDouble(decdecimal)));
        
        // The calibration file holds one ';'-separated header line and one data line.
        sb.append("parity");
        sb.append(delimiter);
        sb.append("orientation(deg)");
        sb.append(delimiter);
        sb.append("pixscale(arsec/pix)");
        sb.append(delimiter);
        sb.append("radius(deg)");
        sb.append(delimiter);
        sb.append("center-ra(deg)");
        sb.append(delimiter);
        sb.append("center-dec(deg)");
        sb.append("\n");
        sb.append(parity);
        sb.append(delimiter);
        sb.append(dfRF.format(Double.parseDouble(orientation)));
        sb.append(delimiter);
        sb.append(dfRF.format(Double.parseDouble(pixscale)));
        sb.append(delimiter);
        sb.append(dfRF3.format(Double.parseDouble(radius)));
        sb.append(delimiter);
        // RA and DEC go into the file as the raw strings from the reply, at full precision, unlike
        // the rounded values printed above.
        sb.append(radecimal);
        sb.append(delimiter);
        sb.append(decdecimal);
        String sf=replaceSuffix(out+fileName, "calibration.csv");
        saveText(sf, sb.toString());
    }

    /**
     * Fetches the annotations of one job and writes <image>.annotations.csv with one line per
     * object: x;y;"names";radius;type. Any exception while parsing, including a field of an
     * unexpected type in a cast, is caught below and no file is written.
     */
    void getAnnotations(String jobid){
       StringBuilder builder=new StringBuilder();
       String result="";        
       try {
           HttpClient httpclient=new DefaultHttpClient();
  	   HttpGet httpget=new HttpGet(url+"/api/jobs/"+jobid+"/annotations");
	   HttpResponse response=httpclient.execute(httpget);
	   if(debug) System.out.println("getAnnotations gets: " + response.getStatusLine());
  	   HttpEntity entity=response.getEntity();
	   try(InputStream content=entity.getContent();
		BufferedReader reader=new BufferedReader(new InputStreamReader(content));){
		   String line;
		   while((line=reader.readLine()) != null) {
			builder.append(line).append("\n");
		   }
	   }catch (Exception esymbol){
               System.out.println("getAnnotations esymbol:"+esymbol.getMessage());
               log.error("getAnnotations esymbol:"+esymbol.getMessage());
	   }     
           result=builder.toString();
           httpclient.getConnectionManager().shutdown();
  	}catch(IOException|IllegalStateException e){
                System.out.println("getAnnotations:" + e.getMessage());
                log.error("getAnnotations:" + e.getMessage());
	} 

       StringBuilder csvText=new StringBuilder();
       try{
       JSONParser parser=new JSONParser();
       
       JSONObject jsonObject=(JSONObject)parser.parse(result);
       JSONArray array=(JSONArray)jsonObject.get("annotations");
       if(debug) System.out.println("annotation size:"+array.size()+"\n");
       Iterator iter=array.iterator();
       while(iter.hasNext()){
         JSONObject entry=(JSONObject)iter.next();
         double x=(Double)entry.get("pixelx");
         double y=(Double)entry.get("pixely");  
         StringBuilder sb=new StringBuilder();
         JSONArray namesArray=(JSONArray)entry.get("names");
         Iterator it=namesArray.iterator();
         while(it.hasNext()) {
           String ent=(String)it.next();
           sb.append(ent);
           sb.append(" ");
         }
         double radius=(Double)entry.get("radius");  
         String type=(String)entry.get("type"); 
         if(debug) System.out.println(x+" "+y+" "+ radius +" "+sb.toString()+" " +type);
         csvText.append(dfRF.format(x));
         csvText.append(delimiter);
         csvText.append(dfRF.format(y));
         csvText.append(delimiter);
         // The names are joined with spaces and quoted, so a list of several names stays in one
         // column.
         csvText.append('"').append(sb.toString().trim()).append('"');
         csvText.append(delimiter);
         csvText.append(dfRF3.format(radius));
         csvText.append(delimiter);
         csvText.append(type);
         csvText.append("\n");
       } 
       String sf=replaceSuffix(out+fileName,"annotations.csv"); 
       saveText(sf,csvText.toString());
     }catch(Exception e){
         System.out.println("annotations:"+e); 
         log.error("annotations:"+e);
     }       
    }
 
    /**
     * Streams the reply body for url + suburl + jobid into file, 1 KB at a time, replacing any
     * existing file. Returns false when an IO or state error is caught.
     */
    public boolean getFile(String jobid,File file,String suburl) {
       HttpClient httpclient=new DefaultHttpClient();
       HttpGet httpget=new HttpGet(url+suburl+jobid);
       boolean result=true;
       try {
           HttpResponse response=httpclient.execute(httpget);
           HttpEntity entity=response.getEntity();
           InputStream content=entity.getContent();
           try(FileOutputStream out = new FileOutputStream(file)){
               byte[] buffer=new byte[1024];
               int count;
               while ((count = content.read(buffer)) != -1) {
                   out.write(buffer, 0, count);
               }
               out.flush();
           }	
       }catch(IOException|IllegalStateException e){
           System.out.println("getCorrFile:" + e.getMessage());
           log.error("getCorrFile:" + e.getMessage());
           result=false;
       }
       httpclient.getConnectionManager().shutdown();
       return result;
    }

    /**
     * Writes text with the platform default charset, replacing any existing file; errors are only
     * printed and logged.
     */
    void saveText(String filePath, String text){
        try{
            File textFileOut=new File(filePath);
            try(FileOutputStream out = new FileOutputStream(textFileOut)){
                out.write(text.getBytes());
                out.flush();
            }
        }catch (Exception e){
            System.out.println(e.getMessage());
            log.error(e);
        }
    }
    
    /**
     * Lets the user pick a telescope driver, falling back to the default id when the choice is
     * null or empty. It then opens the driver's setup dialog, connects if needed, turns on
     * tracking where supported and syncs to ra (hours) and dec (degrees). canSync is only printed;
     * the sync is attempted either way.
     */
    void synchronization(double ra,double dec){
        try {
         Chooser choose;
         String dflt_driver = "ScopeSim";
         String driverID;
         choose=new Chooser();
         driverID = choose.choose(dflt_driver + ".Telescope");
         if ((driverID == null) || (driverID.length() == 0)) driverID = dflt_driver + ".Telescope";
         System.out.println("Driver: " + driverID);
         // Fixed 10-second pauses surround connecting and syncing; any failure in these steps is
         // caught and logged.
         Thread.sleep(10000);
         Telescope telescope=new Telescope(driverID);        
         System.out.println("setupDialog() ");
         telescope.setupDialog();
         if(!telescope.connected()){
             System.out.println(telescope.name() + " Not Connected! ");
             System.out.println("setConnected() ");
             telescope.setConnected(true);
         }else{
            System.out.println(telescope.name() + " Connected...");
         }
         Thread.sleep(10000);
         if(telescope.canSetTracking()) {
             if (!telescope.tracking()) telescope.setTracking(true);
         }
         boolean prop=telescope.canSync();
         System.out.println("\n Property canSync: " + ( prop? "Yes": "No"));
         System.out.println("\n syncToCoordinates() ");
         telescope.syncToCoordinates(ra, dec); 
         Thread.sleep(10000);
        }catch(Exception e){
	    System.out.println("synchronization - "+e);
            log.error("synchronization - "+e);
        }
    } 
    
    /**
     * Divides degrees by 15 to get hours, then splits off whole hours and minutes, with seconds
     * truncated, not rounded, to one decimal. For example 83.633 gives 5.5755 h, 34.532 min and
     * 31.92 s, hence "5h:34m:31.9s". For -7.5 the hour part is 0, so the result is "-0h:30m:0.0s".
     */
    private String deg2HMS(double degrees) {
       int prec=1;
       double power = Math.pow(10, prec);
       double degs = degrees;
       int negative = 0;
       if (degs < 0) {
           negative = 1;
           degs = -1 * degs;
       }
       double hours = degs / 15;
       int iHours = (int) hours;
       double min = (hours * 60) - (iHours * 60);
       int iMin = (int) min;
       double seconds = (min * 60) - (iMin * 60);
       seconds = (int) (seconds * power) / power;
       // a zero hour part cannot carry the sign itself
       String sign = (negative == 1 && iHours == 0) ? "-" : "";
       if (negative == 1) {
          iHours = iHours * -1;
        } 
       return sign+iHours+"h:"+iMin+"m:"+seconds+"s";
    }
     
   /**
    * Prints usage text and ends the process with exit status 0.
    */
   void janclient_exit(){
       String text="ERROR! JANClient is shutdown.\n"+
                   "You must input the name of a image file\n"+
                   "in  the jpg or png or bmp or gif or tif format,\n"+
                   "for example: \n"+
                   "java -Djava.library.path=\"./lib\" -jar JANClient.jar IMG4551.jpg \n"+
                   "As results in the current or our (see properties) directory You will get:\n"+
                   "IMG4551.ANNOTATED_FULL.jpg - with all identified objects\n"+
                   "IMG4551.AXY.fits - fits file with pixel positions \n"+
                   "IMG4551.RDLS.fits -fits with RA,DEC coordinates\n"+
                   "IMG4551.WCS.fits \n"+
                   "IMG4551.csv - the file with callibration data for the image\n"+
                   "IMG4551.NEW-IMAGE.fits - the image with callibration (aladin file)\n"+
                   "IMG4551.annotations.csv - the list of references\n"+
                   "second example:\n"+
                   "java -Djava.library.path=\"./lib\" -jar JANClient.jar input.tar \n"+
                   "in this case You have packed more as one yours images to tar file\n"+
                   "the list of callibration is output.csv\n"+
                   "In the log directory you will have the stored information about running"+
                   "many thanks\n";
       System.out.print(text);
       System.exit(0);
   }     

}
