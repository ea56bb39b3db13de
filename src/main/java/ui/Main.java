package ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quatatia.spheregt.R;

import au.alrevo.EMIFirebase;
import au.alrevo.EMLocationController;
import au.collections.adapter.EMListViewAdapter;
import au.collections.adapter.item.converter.EMAdapterItemConverter;
import au.lorronia.EMDataRequest;
import au.lorronia.EMGeneralInfo;
import au.lorronia.EMLocalRequest;
import au.quatetia.EMDebug;
import au.galdavo.EMTokenManager;

import collections.adapter.item.holder.SheetItemHolder;

import data.Alerts;
import data.Commands;
import data.GeneralInfo;
import data.SummarySheet;
import data.Units;
import data.UserConfiguration;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Activity showing up to three summary sheets, each refreshed by its own polling thread. It runs
 * only while the session check reports a nonzero login state and sends the user to Login
 * otherwise.
 */
public class Main extends EMLocationController implements EMIFirebase {

    public static final String _LoadUnits = "LoadUnits";

    private boolean __loginWindowShown = false;
    /**
     * CheckLogin treats any nonzero value, including -1, as logged in. Polling threads keep
     * looping only while this is nonzero.
     */
    private byte __logIn = -1; //bandera que indica si ya se realizo el login o no (puede ser 0,1,-1)

    @Override
    public HashMap<String,Object> _GetTokenParams(){ return GeneralInfo._GetFirebaseTokenParams(); }
    private List<HashMap> __sheets = new ArrayList<>(); //representa el resumen de EventSheets
    private List<EMListViewAdapter> __sheetListAdapter =new ArrayList<>(); //controla los adaptadores que se modifican para cada hoja de resumen
    private List<TextView> __sheetTitles = new ArrayList<>(); //etiquetas de los títulos de cada resumen
    private List<Object> __messages = new ArrayList<>(); //mensajes del servicio de inicio de sesión
    private ProgressInfo __progress; //ventana de avance de descarga de datos
    private HashMap<String, HashMap<String, Object>> __sheetResources= new HashMap<>();
    private List<ProgressBar> __loadingViews = new ArrayList<>();
    /**
     * Counts successful base loads. Three services are requested and InitApp runs only when this
     * passes 2, so all three must succeed in the same round.
     */
    private byte __infoCount=0; // contador de la información inicial descargada para estar listos en la vista
    /**
     * Counts every base-load reply, success or error. Together with __hasError it decides when a
     * failed round is finished.
     */
    private byte __serviceCount = 0; // contador de servicios llamados
    private boolean __hasError = false; // bandera si hubo al menos un error en la carga de información
    LinearLayout ly_container = null;
    private boolean __sheetsEdited = false;
    private List<Thread> __currentOperations = new ArrayList<>();
    private byte __editedSheetIndex =-1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ly_main);

            EMLocalRequest._Setup(getApplicationContext());

        CreateDialog();
    }



    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    private void CreateDialog(){
        //crear la ventana que muestre el progreso y muestre mensajes
        if(__progress == null) {
            // The retry button resets the error flag and reply counter before calling CheckLogin
            // again, so the new round counts its three replies from zero.
            __progress = new ProgressInfo(this,()->{this.__hasError = false;this.__serviceCount = 0;this.CheckLogin();});

            __progress.setTitle("Preparando sesión.");
        }
    }




    @Override
    protected void onResume() {
        super.onResume();
        //verificar si está logeado
            if(GeneralInfo._GetUserInfo()==null) {
                //presentar ventana de login
                ShowLoginWindow();
            }else{
                //inicializar app
                if(__loginWindowShown){
                    //si llegamos aqui, refrescamos la sesion para verificar que si está conectado
                    __loginWindowShown = false;
                    // This branch runs only with non-null user info, so this always sets 1.
                    this.__logIn = (byte)(GeneralInfo._GetUserInfo() != null? 1: 0);


                    CheckLogin();
                }else{
                    //verificar la sesion antes de sincronizar sheets
                    if(this.__infoCount < 1) {
                        __messages.add("Inicio de sesión.");
                        __progress.show();
                        __progress._SetMessage("Inicio de sesión.");
                    }

                    // The reported status becomes the login state; 0 leads CheckLogin to the login
                    // window.
                    GeneralInfo._CheckSession(EMTokenManager._GetSavedToken(getApplicationContext()) , EMGeneralInfo._FindIMEI(getApplicationContext()), ( name , status , error )->{
                        this.__logIn = (byte)status;
                        CheckLogin();
                    });



                }
            }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        StopThreads();
    }

    private void StopThreads(){
        for (Thread th:__currentOperations) {
            th.interrupt();
        }

        __currentOperations.clear();
    }
    private void ShowLoginWindow(){
        __messages.clear();
        __loginWindowShown = true;
        StopThreads();
        Intent loginIntent = new Intent(this, Login.class);
        // These flags clear the task, so going back from Login does not return to this activity.
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginIntent);

    }

    /**
     * With a nonzero login state, the first call loads base data. Later calls rebuild every sheet
     * after the editor was opened, or reload only the sheet chosen for editing.
     */
    private void CheckLogin() {

        //verificar que haya estado conectado
        if (this.__logIn != 0) {
            //se requiere inicializar la información base del sistema
            if (this.__infoCount < 1) {
                //Al menos no debe haber realizado alguna petición
                // de datos base, una vez cargados los datos se realiza InitApp();

                if (!__progress.isShowing())
                    __progress.show();

                __progress._SetMessage("Preparando...");
                //crear peticiones para los datos iniciales
                EMDataRequest.EMIRequestResultHandler handler = (name,result , error)->{

                    __serviceCount++;

                    if(error == null){
                        __infoCount+=1;
                        _PrintE("Carga de "+name);

                        __messages.add(String.format( "Carga de %s." , name));
                        __progress._SetMessage(TextUtils.join("\n",__messages));
                    }else{
                        this.__hasError = true;
                        _PrintE("Error en la descarga de datos base " + error.toString());
                        __messages.clear();
                        // Resetting on error means the remaining successes of this round can raise
                        // the count to 2 at most, never past the threshold.
                        this.__infoCount = 0;

                    }

                    // Once three replies have arrived and any of them failed, the round stops here
                    // and offers a retry. For example, error, success, success reaches this on the
                    // third reply and InitApp does not run.
                    if(__serviceCount > 2 && this.__hasError) {
                        this.__infoCount = 0;
                        __progress._SetMessage("Error al inicializar sesión");
                        __progress._ShowButton(true);
                        return;
                    }

                    _PrintW("info count:"+this.__infoCount);
                    if (__infoCount > 2) {
                        __progress.dismiss();
                        //Initialize Menu
                        InitApp();
                    }

                };

                // These three calls must match the thresholds above (more than 2 replies, more
                // than 2 successes).
                Units._LoadNetworkData(null,  handler);
                Alerts._LoadInteractions(  handler);
                UserConfiguration._LoadConfigUser(  handler);
            } else if(__sheetsEdited){
                //los resúmenes se configuraron por primera vez
                //al menos se requiere inicializacion
                InitApp();
            }else if(__editedSheetIndex > -1){
                //actualiza solo el response de la seccion
                RefreshUI(null);
            }


            // Runs on every CheckLogin with a nonzero login state, whichever branch ran above.
            Commands._LoadAvailableTasks(null);


        } else {
            // Reset so the next successful login downloads the base data again.
            this.__infoCount = 0;

            if (__progress != null && __progress.isShowing()) __progress.dismiss();
            ShowLoginWindow();
        }

    }

    private void InitApp(){

        //aqui crearemos los EventSheets
        //declare layouts and views
        Button stBtnTemp;
        ListView lsvTemp;
        EMListViewAdapter eListAdapterTemp;
        EMAdapterItemConverter<HashMap , HashMap , SheetItemHolder> eConverterTemp;

        _PrintE("InitApp");

        //retrieve old tasks
        Commands._ClearLostTasks();

        //initialize list in case of edition
        __sheetTitles.clear();
        __loadingViews.clear();
        __sheetListAdapter.clear();


        ly_container = findViewById(R.id.main_container);
        ly_container.removeAllViews();
        List<HashMap<String, Object>> sheets = SummarySheet._LoadAvailableSheets();

        // Clamps the number of sheets shown to 0..3. For example, 5 available sheets gives 3 and
        // none gives 0.
        byte sheetCount = (sheets.size() >= 1 && sheets.size() <= 3)? (byte)sheets.size(): ( sheets.size() > 3? (byte)3: (byte)0) ;

        int parentHeight = ly_container.getHeight();
        // Splits the container height equally. For example, 900 px with 3 sheets gives 300 px
        // each.
        int sheetHeight = sheetCount > 0 ? parentHeight/sheetCount : 0;

        LinearLayout stLayout;//shared layout
        for (byte i = 0; i < sheetCount; i++) {

            // Passing the container as root attaches the inflated row to it, so the new row is its
            // last child.
            getLayoutInflater().inflate(R.layout.rw_sheet_item,ly_container);

            //regresa LinearLayout como el ultimo hijo
            stLayout = (LinearLayout) ly_container.getChildAt(ly_container.getChildCount() -1);

            //change his height
            ViewGroup.LayoutParams params = stLayout.getLayoutParams();
            params.height = sheetHeight;
            stLayout.setLayoutParams(params);

            //change sheet title
            TextView title = stLayout.findViewById(R.id.sheet_title);
            title.setText((String)sheets.get(i).get("s_name"));
            __sheetTitles.add(title);
            //get loading view for sheet
            ProgressBar loadingView = stLayout.findViewById(R.id.sheet_loadingV);
            __loadingViews.add(loadingView);

            //get button
            stBtnTemp = stLayout.findViewById(R.id.sheet_settingButton);
            // Copied into a per-iteration variable so each listener keeps its own sheet index.
            byte index = i;
            stBtnTemp.setOnClickListener((view) -> {
                OnSheetEditRequest(index);
            });

            //get list view of field names and values

                lsvTemp = stLayout.findViewById(R.id.sheet_itemList);





            final List  itemsList =   new ArrayList<>();

            //create an item holder of the view



            eConverterTemp = new EMAdapterItemConverter<HashMap, HashMap, SheetItemHolder>(getApplicationContext() , R.layout.rw_sheet_field_item ) {
                @Override
                public HashMap _GetItem(HashMap itemSource, int position) {
                    return itemSource;
                }

                @Override
                protected SheetItemHolder GetNewItemHolder(View itemView) {

                    return new SheetItemHolder(itemView, (value)->{
                        _PrintW("click item");
                        HashMap item = (HashMap)value;
                        OnSummaryItemSelected(item,index );
                    }, (value)->{
                        OnSheetButtonClick((HashMap)value, index);
                        _PrintW("click button");
                    });
                }
            };

            //instantiate adapter with list and converter
            eListAdapterTemp = new EMListViewAdapter(itemsList, eConverterTemp);
            lsvTemp.setAdapter(eListAdapterTemp);
            //add to main list
            lsvTemp.setOnItemClickListener((par, vw, pos, id)->{


                HashMap item = (HashMap)itemsList.get(pos);
                _PrintE("click item:"+item);
                // The second argument here is the row position. OnSummaryItemSelected does not
                // read it.
                OnSummaryItemSelected(item,pos);
            });
            __sheetListAdapter.add(eListAdapterTemp );
        }

        // Makes RefreshUI take the full-rebuild path.
        __sheetsEdited = true;
        RefreshUI(sheets);
    }

    /**
     * Rebuilds all sheets and restarts polling when __sheetsEdited is set. Otherwise it reloads
     * only the sheet in __editedSheetIndex from local data.
     */
    private void RefreshUI(List sheetsResponse){
        _PrintE("Apply edit changes");

        if( __sheetsEdited){
            // Old polling threads are stopped before resources are rebuilt, so SetupThreads starts
            // a fresh thread for every sheet.
            StopThreads();
                //InitApp solicitó un refresh general
                __sheetsEdited = false;
                __sheets.clear();
                __sheets.addAll( sheetsResponse == null? SummarySheet._LoadAvailableSheets(): sheetsResponse  );

                //crear el informacion base para pedir los datos
                __sheetResources.clear();

                List<HashMap<String,Object>> temp;


                // Iterates over the adapters created by InitApp (at most 3), so __sheets must hold
                // at least that many entries.
                for (byte i = 0; i < __sheetListAdapter.size(); i++) {
                    HashMap sheet = __sheets.get(i);

                    //replace all titles of summary item
                    __sheetTitles.get(i).setText((String)sheet.get("s_name"));
                    __sheetTitles.get(i).setTag(sheet);


                    //replace all summary fields
                    //inicializar los campos mostrar la información por defecto
                    temp = SummarySheet._LoadAvailableFields((String)sheet.get("s_classId"));
                    __sheetListAdapter.get(i)._SetAll(temp);

                    //registrar un mapa de los recursos para cada sheet
                    HashMap<String , Object> sheetRes = new HashMap<>();
                    sheetRes.put("adapter" ,__sheetListAdapter.get(i) );
                    sheetRes.put("sheet" , sheet );
                    sheetRes.put("loadingView", __loadingViews.get(i));
                    // Keyed by s_classId. Result handlers look resources up by the name they
                    // receive, which must equal the sheet's s_classId. Two sheets with the same id
                    // share one entry, and the later one wins.
                    __sheetResources.put((String)sheet.get("s_classId"), sheetRes);
                }

                //replace the service of each summary sheet
                SetupThreads();



        }else{

                 //este caso solo se importante si se requiere actualizar un resumen excepto refrescar todos los resúmenes
                if(__editedSheetIndex > -1){
                    // Cleared first so a later CheckLogin does not reload this sheet again.
                    Byte sheetIndex = __editedSheetIndex;
                    __editedSheetIndex = -1;

                    HashMap sheet = __sheets.get(sheetIndex);
                    List<HashMap<String,Object>> temp = SummarySheet._LoadAvailableFields((String)sheet.get("s_classId"));
                    __sheetListAdapter.get(sheetIndex)._SetAll(temp);

                    Class sheetClass = _GetSummaryClass((String)sheet.get("s_classId"));

                    // A sheet with no data class has no local data to reload.
                    if(sheetClass != null) try {
                        // Calls the static _LoadLocalData(handler) of data.<s_classId>.
                        _InvokeStaticMethod(sheetClass.getMethod("_LoadLocalData", EMDataRequest.EMIRequestResultHandler.class), ( (EMDataRequest.EMIRequestResultHandler<Object>) ( name , result , error) ->{
                            if(result != null ){

                                HashMap<String,Object> sheetRes;
                                sheetRes = __sheetResources.get(name);
                                if(sheetRes!=null){
                                    ProgressBar loadingView = (ProgressBar)sheetRes.get("loadingView");
                                    ((EMListViewAdapter)sheetRes.get("adapter"))._SetAll((List<Object>)result);
                                    // The loading indicator stays visible when the local load
                                    // reports an error.
                                    loadingView.setVisibility((error == null)?View.GONE : View.VISIBLE);
                                }else{
                                    _PrintE( String.format("No sheet resources for \'%s\', skipping reload" , name ) );
                                }

                            }
                        }));
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    }
                }






        }

    }

    private void SetupThreads(){

        //get proper classes of service
        Thread th;


        // Class ids that still need a polling thread.
        List<String> sheets = new ArrayList(__sheetResources.keySet());

        //remove all old threads
        for ( Thread t:__currentOperations) {
            // A thread named after a current sheet is kept, and its id is dropped so no second
            // thread starts for it.
            if(sheets.contains( t.getName()  )){
                sheets.remove(t.getName());
            }else{
                _PrintE( String.format("Cancelling refresh for %s" , t.getName()) );
                t.interrupt();
                __currentOperations.remove(t);
            }
        }

        //crear ahora cada hilo de descarga que actualice las respectivas etiquetas
        EMDataRequest.EMIRequestResultHandler handler;

        handler = ( name , result , error)->{

            List<HashMap<String,Object>> data = (List<HashMap<String,Object>> )result;
            if(data != null ){

                HashMap<String,Object> sheetRes;
                sheetRes = __sheetResources.get(name);
                if(sheetRes!=null){
                    ((EMListViewAdapter)sheetRes.get("adapter"))._SetAll((List<Object>)result);

                    ProgressBar loadingView = (ProgressBar)sheetRes.get("loadingView");
                    // Expects at least one row. The indicator stays visible while the first row's
                    // i_value is "0".
                    loadingView.setVisibility( data.get(0).get("i_value").equals("0")?View.VISIBLE: View.GONE);

                    // The Units sheet also sends a local _LoadUnits broadcast so receivers can
                    // reload units.
                    if(name.equals("Units")){
                        //sendBroadcast LoadUnits
                        Intent loadUnitsIntent = new Intent(_LoadUnits);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(loadUnitsIntent);
                    }
                }else{
                    _PrintE( String.format("No sheet resources for \'%s\', skipping reload" , name ) );
                }
            }
        };


        for (byte i = 0; i < __sheets.size(); i++) {
            HashMap sheet = __sheets.get(i);



            // Skips sheets without resources and sheets whose thread is already running.
            if( !sheets.contains((String)sheet.get("s_classId")) ) continue;



            Class sheetClass = _GetSummaryClass((String)sheet.get("s_classId"));
            // A sheet with no data class gets no polling thread.
            if(sheetClass == null) continue;


                Method serviceDataFunction , localDataFunction;

                try {
                    // A sheet class must offer static _LoadNetworkData(Context, handler) and
                    // _LoadLocalData(handler). Otherwise it gets no polling thread.
                    serviceDataFunction = sheetClass.getMethod("_LoadNetworkData", Context.class , EMDataRequest.EMIRequestResultHandler.class);
                    localDataFunction = sheetClass.getMethod("_LoadLocalData", EMDataRequest.EMIRequestResultHandler.class);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                    continue;
                }

            //cargar la información por primera vez
            _InvokeStaticMethod(localDataFunction, handler);


            // The thread is named after s_classId, which SetupThreads uses to recognise running
            // threads.
            th = new Thread((String)sheet.get("s_classId")){

                // Cleared by interrupt, so the loop ends even when the interrupt lands outside
                // sleep.
                boolean free = true;

                @Override
                public void interrupt() {
                    super.interrupt();
                    free = false;
                }

                @Override
                public void run() {

                    // i_refreshRate is a numeric string in seconds. For example, "30" sleeps 30000
                    // ms; a non-numeric value throws here.
                    short refreshRate = Short.parseShort((String) sheet.get("i_refreshRate"));

                    // Also stops once the login state becomes 0, as after logout.
                    while (free && __logIn != 0) {
                        try {
                            this.sleep(refreshRate * 1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Returns to the loop check. After interrupt, free is false and the
                            // thread ends.
                            continue;
                        }
                    //downloading info when interrumped shall crash the app
                        if(free)
                            _InvokeStaticMethod(serviceDataFunction, getApplicationContext() , handler);

                    }
                }
            };

            th.start();
            __currentOperations.add(th);
        }

    }

        /**
         * Resolves data.<className>, returning null when no such class exists.
         */
        public static Class _GetSummaryClass(String className ){
            try {
               return Class.forName(String.format("data.%s" , className));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Calls a static method. Any failure is printed and gives null.
         */
        public static Object _InvokeStaticMethod(Method mt,Object... parameters){
            try {
                return mt.invoke(null, parameters);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * The method is looked up by the runtime class of par, so par must not be null.
         */
        public static <T,R> R _InvokeStaticMethod(String methodName, T par , Class<?> cls){
            try {
                return (R)cls.getMethod(methodName , par.getClass()).invoke(null, par);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }




    private void OnSheetEditRequest(byte index){
        if(__sheets.size()<1) return;
        //presentar la hoja de información del resumen para editar la seleccion
        __editedSheetIndex = index;
        String sheet = (String)__sheets.get(index).get("s_classId");

        HashMap<String,Object> par = new HashMap<>();
        par.put("sheetId",sheet);
        _PresentViewController(ListSwitch.class,par);
    }

    private void OnSheetInfoRequest(byte index){
        if(__sheets.size()<1) return;
        String classId = (String)__sheets.get(index).get("s_classId");
        Class<?> syncVC;

        // Only the Units sheet has a map screen, ui.UnitsMapVC.
        if(classId.equals("Units")) {
            try {
                syncVC = Class.forName(String.format("ui.%sMapVC", classId));

                HashMap<String, Object> par = new HashMap();
                par.put("road", "0");

                _PresentViewController((Class) syncVC, par);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private void OnSheetButtonClick(HashMap sheet, byte sheetId){
        if(__sheets.size()<1) return;
        //navegar a otro mapa de la unidad dependiente de la hoja de información.
        if(sheet.get("i_value").equals("0")) return;
        String classId = (String)__sheets.get(sheetId).get("s_classId");

        if( classId.equals("Units")) {
            //open a new map with just those units
            String filterStr = (String) sheet.get("s_filterStr");
            //aqui se abre el mapa con filtro
            HashMap par = new HashMap<>();
            par.put("s_filterStr",filterStr);
            par.put("road","0");

            _PresentViewController(UnitsMapVC.class , par);
            EMDebug._E("",filterStr);
        }

    }

    private void OnSummaryItemSelected(HashMap sheet, int position){
        //abrir la vista correspondiente al item del resumen


        String value = (String) sheet.get("i_value");


        // Opens a screen only when the login state is nonzero and i_value is a positive integer.
        // An empty value returns; a non-numeric one throws.
        if( __logIn == 0 || value.isEmpty() || Integer.parseInt(value) <= 0) return;

        try {

            // The target screen is ui.<s_sheetId>VC and receives the row map as its parameters.
            Class<?> sheetVC = Class.forName(String.format("ui.%sVC", sheet.get("s_sheetId")));

            _PresentViewController((Class) sheetVC, sheet);

        } catch (ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
        }

    }



    //define menu item functions
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //function that handles the menu click

        if (id == R.id.menu_main_site) {
            _PresentViewController( PointOfInterestMap.class );
        }

        if(id == R.id.menu_main_settings){

            // On return from the editor, onResume leads CheckLogin to the full InitApp rebuild.
            __sheetsEdited = true;
            _PresentViewController( SummarySheetEditor.class );

        }else if(id == R.id.menu_main_logout){

            //Cerrar sesion
            GeneralInfo._Logout((name,status,error)->{

                _PrintW("Sesion Status: "+status);
                // Only status "1" counts as logged out. Resetting both counters makes the next
                // login reload the base data and rebuild the sheets.
                if(status!= null && status.equals("1")) {
                    //regresar al logeo
                    this.__logIn = 0;
                    this.__infoCount = 0;
                    ly_container.removeAllViews();
                    ShowLoginWindow();
                    // Marks the push token as not uploaded for the next session.
                    EMTokenManager._ResetTokenUploaded(this);
                }else {

                    _ShowToastMessage("Ocurrió un error. Intentar de nuevo");
                }
            });

        }

        return true;
    }

}
