/*
 * Runs a timetable MIDlet with two levels: a list of routes kept in the record store "Route", and
 * a schedule of times for the selected route. Each route record is a UTF-8 string whose first
 * character gives its kind ('1', '2' or '3' sub-routes, '4' for departure/arrival pairs) and whose
 * remainder is the name shown in the list. commandAction drives every screen and keeps
 * IdxListRoute, a 1-based position into arrayRoute and arrayRouteID, from which the helpers build
 * store names: "R_<id>_<n>" for times and "R_Name_<id>" for sub-route names. LoadRoute must run
 * after each change to the route store so the sorted arrays and ListRoute stay in step.
 * LoadThisRoute must run before the schedule canvas is drawn or an entry is deleted by position.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Serves as the listener for every screen's commands and as a RecordListener whose callbacks do
 * nothing.
 */
public class Raspis extends MIDlet implements CommandListener,RecordListener {

	// Дисплей
	public Display display;

	// Формы 
	mCanvas DrawForm;

	// Команды
	public javax.microedition.lcdui.Command CMD_EXIT = new javax.microedition.lcdui.Command("Выход", Command.BACK, 1);
	public javax.microedition.lcdui.Command CMD_INS = new javax.microedition.lcdui.Command("Добавить", Command.OK, 1);
	public javax.microedition.lcdui.Command CMD_EDIT = new javax.microedition.lcdui.Command("Изменить", Command.OK, 2);
	public javax.microedition.lcdui.Command CMD_DEL = new javax.microedition.lcdui.Command("Удалить", Command.OK, 3);
	public javax.microedition.lcdui.Command CMD_ABOUT = new javax.microedition.lcdui.Command("О программе...", Command.OK, 4);

	/**
	 * These schedule-screen commands are separate objects from the list commands with the same
	 * labels; commandAction compares by reference, so the two sets never match each other.
	 */
	public javax.microedition.lcdui.Command CMD_DEL_THIS = new javax.microedition.lcdui.Command("Удалить", Command.EXIT , 2);
	public javax.microedition.lcdui.Command CMD_INS_THIS = new javax.microedition.lcdui.Command("Добавить", Command.EXIT , 1);
    public javax.microedition.lcdui.Command CMD_BACK_THIS = new javax.microedition.lcdui.Command("Назад", Command.BACK, 1);
    /**
     * Each of these is created anew whenever its form is built, and comparison is by reference, so
     * only the instance on the form most recently built matches.
     */
    public javax.microedition.lcdui.Command CMD_INS_ROUTE;
    public javax.microedition.lcdui.Command CMD_INS_THIS_ROUTE;
    public javax.microedition.lcdui.Command CMD_EDIT_ROUTE; 
    public javax.microedition.lcdui.Command CMD_BACK_ROUTE;
    public javax.microedition.lcdui.Command CMD_BACK_THIS_ROUTE;
    public javax.microedition.lcdui.Command CMD_INS_NAME;
    public javax.microedition.lcdui.Command CMD_DEL_DEL_ROUTE;
    public javax.microedition.lcdui.Command CMD_BACK_DEL_ROUTE;

	// Поля ввода
	String[] stringArray = {"1 маршрут", "2 маршрута", "3 маршрута", "Отправ.-прибыт."};
	/**
	 * On the add and delete forms, the selected index plus one becomes the sub-route number that
	 * SaveThisRoute and DelRouteThis append to the store name.
	 */
	String[] stringArray2 = {"1 маршрут", "2 маршрут"};
	String[] stringArray3 = {"1 маршрут", "2 маршрут", "3 маршрут"};

	/**
	 * Its selected index plus one becomes the kind digit at the front of the route record, so the
	 * fourth choice yields '4', the departure/arrival kind.
	 */
	private ChoiceGroup RouteCount; // Кл-во рейсов
	private ChoiceGroup NumRoute; // Номер рейсов
	private TextField RouteName;
	private TextField RouteAttr;
	private TextField Route1Name;
	private TextField Route2Name;
	private TextField Route3Name;

	/**
	 * Holds the 1-based position of the time to delete, counted in the sorted order from the last
	 * LoadThisRoute.
	 */
	private TextField DelRoute;

	private Form workForm;
	private Form workForm1;
    private Form workFormName;
    private Form delForm;
	/**
	 * RTime is the departure time; RTime1 is always created but is added to the form only for kind
	 * '4', where it holds the arrival.
	 */
	private DateField RTime;
	private DateField RTime1;

	// Элементы пользовательского интерфейса
	private Alert alert;

	// Переменные для работы с БД
	private final String RouteFileName = "Route";    
	private boolean firstWork = true;
    private boolean firstWork1 = true;
    private boolean firstName = true;
    private boolean firstDel = true;

	/**
	 * Shows route names without their kind digit, appended in the sorted order of arrayRoute, so
	 * list index i maps to arrayRoute[i] and arrayRouteID[i].
	 */
	public List ListRoute = new List("Маршруты", List.IMPLICIT); 
	/**
	 * Stays open while the MIDlet runs; it is null if OpenRoute failed, and LoadRoute then loads
	 * nothing.
	 */
	public RecordStore opRoute;
	/**
	 * These are opened and closed inside LoadThisRoute and are null for sub-routes the selected
	 * kind does not use.
	 */
	public RecordStore opThisRoute1;
	public RecordStore opThisRoute2;
	public RecordStore opThisRoute3;
    public RecordStore opThisRouteName;

	/**
	 * Record IDs in the route store, parallel to arrayRoute; the ID, not the list position, names
	 * the route's schedule and name stores.
	 */
	public int[] arrayRouteID;
	public int[] arrayThisRouteID1;
 	public int[] arrayThisRouteID2;
	public int[] arrayThisRouteID3;
    public int[] arrayThisRouteNameID;

	public String[] arrayRoute;
	/**
	 * Schedule entries for each sub-route, each "HH:MM" followed by optional attribute text and
	 * sorted by time; the ID arrays map a shown position back to a record for deletion.
	 */
	public String[] arrayThisRoute1;
	public String[] arrayThisRoute2;
	public String[] arrayThisRoute3;
    /**
     * Sub-route names read for kinds 2 and 3 by LoadRouteName, with their record IDs.
     */
    public String[] arrayThisRouteName;

	/**
	 * Kind 1..4 chosen when adding a route; SaveRouteName reads it to decide how many names to
	 * store.
	 */
	public int ListCountRoute;
	/**
	 * Every store-name helper subtracts one from this value, so it must stay between 1 and
	 * arrayRoute.length.
	 */
	public int IdxListRoute;
	/**
	 * Record ID returned by SaveRoute, or -1 if the add failed; it keys the R_Name_ store written
	 * when CMD_INS_NAME arrives.
	 */
	public int AddID;

	/**
	 * Count of entries read for each sub-route; LoadThisRoute resets all three to zero before
	 * reading, so a sub-route whose store was not opened reports zero.
	 */
	public int arrayThisRouteLength1;
	public int arrayThisRouteLength2;
	public int arrayThisRouteLength3;

	/**
	 * One error Alert is shared by the helpers, which only set its text before showing it.
	 */
	public Raspis() {
		display = Display.getDisplay(this);
		alert = new Alert("Ошибка", null, null, AlertType.ERROR);
	}

	/**
	 * Called on start and on every resume; addCommand with a command the list already holds has no
	 * effect, so repeated calls do not add duplicates.
	 */
	public void startApp() {
		// Подключаемся к БД
		OpenRoute();

		// Загружаем маршруты в ListBox ListRoute
		LoadRoute();

		// Добавление команд и событий
		ListRoute.addCommand(CMD_EXIT);
		ListRoute.addCommand(CMD_INS);
		ListRoute.addCommand(CMD_DEL);
		ListRoute.addCommand(CMD_EDIT);
		ListRoute.addCommand(CMD_ABOUT);
		ListRoute.setCommandListener(this);

		// Вывод формы с ListBox ListRoute
        display.setCurrent(ListRoute);
	}

	public void pauseApp() {
	}

	/**
	 * Closes only the route store; the schedule and name stores are opened and closed inside the
	 * helpers that use them.
	 */
	public void destroyApp(boolean unconditional) {
		try
		{
			opRoute.closeRecordStore();
		} catch(RecordStoreException re)
		{
		}
	}

	/**
	 * Performs the same shutdown as the CMD_EXIT branch of commandAction.
	 */
	public void exitRequested() {
		destroyApp(false);
		notifyDestroyed();
	}

	/**
	 * Dispatches on the command object through one if/else chain. Some branches also test a
	 * precondition. When that test fails, no later branch matches, so nothing happens and the
	 * current screen stays.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		String s;

        // Отработка команды Добавление маршрута
		if (command == CMD_INS)
		{
			// Инициализация формы ввода и текстовых полей
			workForm = new Form("Добавление");

            // Поле ввода для имени маршрута
			RouteName = new TextField("Название маршрута", "", 30, TextField.ANY);
			// Поле ввода для количества рейсов
			RouteCount = new ChoiceGroup("Кол-во маршрутов", ChoiceGroup.EXCLUSIVE, stringArray, null);

			CMD_INS_ROUTE = new Command("ОК", Command.OK, 3); 
		    CMD_BACK_ROUTE = new Command("Назад", Command.BACK, 3);

			// Пересоздание формы если это не первый запуск
			if (!firstWork)
			{
		    	workForm.deleteAll();
				firstWork = false;
			}

			workForm.append(RouteName);
			workForm.append(RouteCount);

			// Добавление команд и событий
			workForm.addCommand(CMD_INS_ROUTE);
			workForm.addCommand(CMD_BACK_ROUTE);
			workForm.setCommandListener(this);

			// Вывод формы ввода
            display.setCurrent(workForm);
		}    
        // Отработка команды Изменение маршрута
		else if ((command == CMD_EDIT) && (ListRoute.getSelectedIndex() >= 0))
		{
			// Инициализация формы ввода и текстовых полей
			workForm = new Form("Изменение");

            // Поле ввода для имени маршрута
			RouteName = new TextField("Название маршрута",
                                     ListRoute.getString(ListRoute.getSelectedIndex()),
                                     30, TextField.ANY);

			CMD_EDIT_ROUTE = new Command("ОК", Command.OK, 3); 
		    CMD_BACK_ROUTE = new Command("Назад", Command.BACK, 3);

			// Пересоздание формы если это не первый запуск
			if (!firstWork)
			{
		    	workForm.deleteAll();
				firstWork = false;
			}

			workForm.append(RouteName);

			// Добавление команд и событий
			workForm.addCommand(CMD_EDIT_ROUTE);
			workForm.addCommand(CMD_BACK_ROUTE);
			workForm.setCommandListener(this);

			// Вывод формы ввода
            display.setCurrent(workForm);

		}
        // Изменение названия маршрута
		else if (command == CMD_EDIT_ROUTE)
		{
			// ModifyRoute reads arrayRouteID at IdxListRoute-1, so this must be set first; the
			// list selection still points at the route being edited.
			IdxListRoute = ListRoute.getSelectedIndex()+1;
			// Keeps the old kind digit and replaces only the name, so a kind-2 route renamed
			// "North" is stored as "2North".
			ModifyRoute(opRoute, arrayRoute[ListRoute.getSelectedIndex()].substring(0, 1)
                                 +RouteName.getString());
			// Обновление ListRoute
			LoadRoute();
			display.setCurrent(ListRoute);
		}
        // Сохранение описания добавляемого в ListRoute маршрута
		else if (command == CMD_INS_ROUTE)
		{
			IdxListRoute = ListRoute.size();
			// Choice index 0..3 becomes kind 1..4; choosing "2 маршрута" and typing "Bus" saves
			// the record "2Bus".
			ListCountRoute = RouteCount.getSelectedIndex()+1;
			AddID = SaveRoute(opRoute, Integer.toString(ListCountRoute)+RouteName.getString());
            // Обновление ListRoute
			LoadRoute();
            // Вывод ввода имен маршрутов
            if ((ListCountRoute == 1) || (ListCountRoute == 4))
            {
				// Kinds 1 and 4 have no sub-route names, so the list is shown again at once.
				display.setCurrent(ListRoute);
            }
            else
            {
                // Asks for two names, or three for kind 3; nothing is stored until CMD_INS_NAME
                // arrives.
                workFormName = new Form("");
                
			    // Пересоздание формы если это не первый запуск
			    if (!firstName)
			    {
		    	    workFormName.deleteAll();
				    firstName = false;
			    } 

				CMD_INS_NAME = new Command("ОК", Command.OK, 3);

                Route1Name = new TextField("Название 1 маршрута","", 20, TextField.ANY);
                workFormName.append(Route1Name);
                Route2Name = new TextField("Название 2 маршрута","", 20, TextField.ANY);
                workFormName.append(Route2Name);
                if (ListCountRoute == 3)
                {  
                   Route3Name = new TextField("Название 3 маршрута","", 20, TextField.ANY);
                   workFormName.append(Route3Name);
                }

                // Добавление команд и событий
                workFormName.addCommand(CMD_INS_NAME);
                workFormName.setCommandListener(this);
                display.setCurrent(workFormName);                
            }
		}
        // Сохранение имен маршрутов (для не однорейсовых маршрутов)
        else if (command == CMD_INS_NAME)
        {
            // AddID still holds the record ID from the preceding CMD_INS_ROUTE, which links these
            // names to that route.
            SaveRouteName(AddID);
            display.setCurrent(ListRoute);
        }
        // Отработка команды Назад для добавления маршрута 
        else if (command == CMD_BACK_ROUTE)
		{
			// Вывод ListRoute
			display.setCurrent(ListRoute);
		}
        // Отработка события завершения работы программы
		else if (command == CMD_EXIT)
		{
			destroyApp(false);
			notifyDestroyed();
		}
        // Удаление маршрута
        else if (command == CMD_DEL)
		{		
			// Passes the 1-based list position; DelRoute resolves it through the arrays from the
			// last LoadRoute, so it must run before the reload.
			DelRoute(opRoute, ListRoute.getSelectedIndex()+1);
			LoadRoute();
			// Reselects the first entry so that later commands act on a valid index while routes
			// remain.
			if (ListRoute.size()>0) ListRoute.setSelectedIndex(0,true);
			display.setCurrent(ListRoute);
		}
        // Событие выбрали маршрут в ListRoute - загружаем и рисуем расписание
		else if ((command == List.SELECT_COMMAND) && (displayable == ListRoute))
		{
            // Номер маршрута
			IdxListRoute = ListRoute.getSelectedIndex()+1;
            // Узнаем количество рейсов для выбранного маршрута
			int c = Integer.parseInt(arrayRoute[IdxListRoute-1].substring(0, 1));

            // Для 2 и 3-маршрутных загружаем имена маршрутов
			if ((c != 1) && (c != 4))
			{
				// Only kinds 2 and 3 have a name store to read.
				LoadRouteName();
			}

			// Fills the per-sub-route arrays before the canvas is created and started.
			LoadThisRoute();

			display = Display.getDisplay(this);
			// A new canvas is built for each selection and receives this MIDlet.
			DrawForm = new mCanvas(this);
            // Добавление команд
			DrawForm.addCommand(CMD_INS_THIS);
			DrawForm.addCommand(CMD_DEL_THIS);
			DrawForm.addCommand(CMD_BACK_THIS);
			DrawForm.setCommandListener(this);

			// Рисуем расписание на канве
			DrawForm.start();

		}
        // Обработка команды добавления рейса
         else if (command == CMD_INS_THIS)
		{
			workForm1 = new Form("Расписание");

			RTime = new DateField("Время отправления", DateField.TIME);
            RTime1 = new DateField("Время прибытия", DateField.TIME);
			RouteAttr = new TextField("Аттрибуты", "",3, TextField.ANY);

			CMD_INS_THIS_ROUTE = new Command("OK", Command.OK, 1); 
            CMD_BACK_THIS_ROUTE = new Command("Назад", Command.BACK, 1); 

			// Пересоздание формы если это не первый запуск
			if (!firstWork1)
			{
		    	workForm1.deleteAll();
				firstWork1 = false;
			}     
            
		    // The kind digit shapes the form: kinds 2 and 3 get a sub-route choice, and kind 4
		    // gets the arrival field.
		    s = arrayRoute[IdxListRoute-1].substring(0, 1);
            if (s.equals("2"))
            {
				NumRoute = new ChoiceGroup("Номер маршрута", ChoiceGroup.EXCLUSIVE, stringArray2, null);
				workForm1.append(NumRoute);
            }
            else if (s.equals("3"))
            {
                NumRoute = new ChoiceGroup("Номер маршрута", ChoiceGroup.EXCLUSIVE, stringArray3, null);
				workForm1.append(NumRoute);
            }

			workForm1.append(RTime);
            if (s.equals("4")) workForm1.append(RTime1);
			workForm1.append(RouteAttr);

			// Добавление команд и событий
			workForm1.addCommand(CMD_INS_THIS_ROUTE);
			workForm1.addCommand(CMD_BACK_THIS_ROUTE);
			workForm1.setCommandListener(this);

			// Вывод формы ввода
            display.setCurrent(workForm1);
		}
        // Обработка нажатия кнопки на форме добавления рейса 
        // Пока время не выбрано, форма остаётся на экране
        else if ((command == CMD_INS_THIS_ROUTE) && (RTime.getDate() != null)
                 && ((RTime1.getDate() != null) || !arrayRoute[IdxListRoute-1].startsWith("4")))
        {
			// Only the hour and minute of the chosen Date are used; to_2 formats them as "HH:MM".
			Calendar cal = Calendar.getInstance();
			cal.setTime(RTime.getDate());
			int Hours = cal.get(Calendar.HOUR);
            // Calendar.HOUR runs 0..11 and AM_PM is PM after noon, so 2:30 PM gives 2 + 12 = 14 and
            // is stored as "14:30".
            if (cal.get(Calendar.AM_PM) == Calendar.PM) Hours = Hours + 12; 
			int Minutes = cal.get(Calendar.MINUTE);

            s = arrayRoute[IdxListRoute-1].substring(0, 1);
            // Однорейсовый маршрут
            if (s.equals("1"))
            {
                // Kind 1 writes to store _1 with the attribute text right after the time, so 07:05
                // with attribute "a" is stored as "07:05a".
                SaveThisRoute("1", to_2(Hours)+":"+to_2(Minutes)+RouteAttr.getString());
            }
            // Прибытие-отправление
            else if (s.equals("4"))
            {
                // Сохраним отправление
                SaveThisRoute("1", to_2(Hours)+":"+to_2(Minutes));

                // Вычисление времени прибытия
                cal.setTime(RTime1.getDate());
                // Kind 4 stores the departure without attributes in _1 and the arrival with
                // attributes in _2, one record in each, so SortArray4 can pair them by position.
                Hours = cal.get(Calendar.HOUR);
                if (cal.get(Calendar.AM_PM) == Calendar.PM) Hours = Hours + 12; 
                Minutes = cal.get(Calendar.MINUTE);

                // Сохраним прибытие
                SaveThisRoute("2", to_2(Hours)+":"+to_2(Minutes)+RouteAttr.getString());
            } 
            else
            {
                // For kinds 2 and 3 the chosen sub-route picks the store: the second choice writes
                // to R_<id>_2.
                SaveThisRoute(Integer.toString(NumRoute.getSelectedIndex()+1), to_2(Hours)+":"+to_2(Minutes)+RouteAttr.getString());
            }

			// Reloads so the new time appears in its sorted position before the canvas is drawn
			// again.
			LoadThisRoute();
			DrawForm.start();
        }
        // Обработка команды Удаление рейса
        else if (command == CMD_DEL_THIS)
        {
      		delForm = new Form("Удаление времени");

			CMD_DEL_DEL_ROUTE = new Command("OK", Command.OK, 1); 
            CMD_BACK_DEL_ROUTE = new Command("Назад", Command.BACK, 1); 
			DelRoute = new TextField("Порядковый номер", "", 3, TextField.NUMERIC);

            // Пересоздание формы если это не первый запуск
			if (!firstDel)
			{
		    	delForm.deleteAll();
				firstWork1 = false;
			}     
            
		    // The kind digit decides whether a sub-route choice is shown; for kinds 1 and 4 only
		    // the position is asked for.
		    s = arrayRoute[IdxListRoute-1].substring(0, 1);
            if (s.equals("2"))
            {
				NumRoute = new ChoiceGroup("Номер маршрута", ChoiceGroup.EXCLUSIVE, stringArray2, null);
				delForm.append(NumRoute);
            }
            else if (s.equals("3"))
            {
                NumRoute = new ChoiceGroup("Номер маршрута", ChoiceGroup.EXCLUSIVE, stringArray3, null);
				delForm.append(NumRoute);
            }

			delForm.append(DelRoute);

			// Добавление команд и событий
			delForm.addCommand(CMD_DEL_DEL_ROUTE);
			delForm.addCommand(CMD_BACK_DEL_ROUTE);
			delForm.setCommandListener(this);

			// Вывод формы ввода
            display.setCurrent(delForm);
        }
        else if (command == CMD_BACK_DEL_ROUTE)
        {
            // Returns to the canvas without reloading, since nothing changed.
            display.setCurrent(DrawForm);
        }
        // О программе
        else if (command == CMD_ABOUT)
		{
			// A local Alert separate from the shared error alert, shown until the user dismisses
			// it.
			Alert alert = new Alert("О программе");
			alert.setString("Программа \"Расписание\"\n Версия 1.0\n\n\nProgramming by Developer\ne-mail: developer@site.example");
			alert.setType(AlertType.WARNING);
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert);
		}
        // Удаление времени
        else if ((command == CMD_DEL_DEL_ROUTE) && (DelRoute.getString().length() > 0))
        {
            // Kind 4 deletes the same position from departures and arrivals, so the remaining
            // pairs stay matched.
            s = arrayRoute[IdxListRoute-1].substring(0, 1);                       
		
			if (s.equals("1"))
			{
				DelRouteThis("1", Integer.parseInt(DelRoute.getString()));			
			} 
			else if (s.equals("4"))
			{
				DelRouteThis("1", Integer.parseInt(DelRoute.getString()));			
				DelRouteThis("2", Integer.parseInt(DelRoute.getString()));			
			}
            else 
			{
				// Kinds 2 and 3 delete from the sub-route chosen on the form; NumRoute here is the
				// choice built by the CMD_DEL_THIS branch.
				DelRouteThis(Integer.toString(NumRoute.getSelectedIndex()+1), Integer.parseInt(DelRoute.getString()));
			}
		
            // Reloads so the positions shown match the ID arrays used by the next deletion.
            LoadThisRoute();
			DrawForm.start();
        }
        // Обработка отмены добавления рейса
        else if (command == CMD_BACK_THIS_ROUTE)
        {
            // Leaves the schedule unchanged; no entry is saved unless CMD_INS_THIS_ROUTE passes
            // its check.
            display.setCurrent(DrawForm);
        }
        else if (command == CMD_BACK_THIS)
        {
            // Returns to the route list; IdxListRoute keeps its value until another route is
            // selected.
            display.setCurrent(ListRoute);
        }
	}

    // Требуется реализовать интерфейс
	public void recordAdded(RecordStore recordStore, int recordId) {
	}

    public void recordChanged(RecordStore recordStore, int recordId) {
	}

    public void recordDeleted(RecordStore recordStore, int recordId) {
	}
 
	// Загрузка расписание маршрута/маршрутов
	private void LoadThisRoute()
	{
		// Для открытия БД маршрута 
		String RouteID = new StringBuffer().append("R_").append(Integer.toString(arrayRouteID[IdxListRoute-1])).toString();

		// The kind digit selects which stores to open: kind 1 uses _1, kinds 2 and 4 use _1 and
		// _2, and kind 3 uses all three.
		String s = arrayRoute[IdxListRoute-1].substring(0, 1);
		int k = 0;

		try
		{
				// Cleared so that a sub-route this kind does not use is skipped below and is not
				// read from a previous route.
				opThisRoute1 = null;
				opThisRoute2 = null;
				opThisRoute3 = null;

				try
				{
					if (s.equals("1"))
					{
					// Открытие БД расписания 1-го маршрута
				    opThisRoute1 = RecordStore.openRecordStore(new StringBuffer().append(RouteID).append("_1").toString(), true);
					}
					else if (s.equals("2")||s.equals("4"))
					{
					// Открытие БД расписания 1-го маршрута
					opThisRoute1 = RecordStore.openRecordStore(new StringBuffer().append(RouteID).append("_1").toString(), true);

					// Открытие БД расписания 2-го маршрута
					opThisRoute2 = RecordStore.openRecordStore(new StringBuffer().append(RouteID).append("_2").toString(), true);
					}
					else if (s.equals("3"))
					{
					// Открытие БД расписания 1-го маршрута
					opThisRoute1 = RecordStore.openRecordStore(new StringBuffer().append(RouteID).append("_1").toString(), true);

					// Открытие БД расписания 2-го маршрута
					opThisRoute2 = RecordStore.openRecordStore(new StringBuffer().append(RouteID).append("_2").toString(), true);

					// Открытие БД расписания 3-го маршрута
					opThisRoute3 = RecordStore.openRecordStore(new StringBuffer().append(RouteID).append("_3").toString(), true); 
					}
				} catch(Exception e)
				{
				// If any open fails, all three stay null: no array is rebuilt and the lengths
				// below become zero.
				opThisRoute1 = null;
				opThisRoute2 = null;
				opThisRoute3 = null;
				}

				arrayThisRouteLength1 = 0;
				arrayThisRouteLength2 = 0;
				arrayThisRouteLength3 = 0;

				// Чтение рейсов 1-го маршрута
				if (opThisRoute1 != null)
				{
			
				// Инициализация
				k = 0;

				RecordEnumeration RouteEnum1;

				// A null filter and comparator return all records in an order the platform
				// chooses, which is why each array is sorted after filling.
				RouteEnum1=opThisRoute1.enumerateRecords(null, null, true);

				// Инициализация начальных значений
				arrayThisRoute1 = new String[RouteEnum1.numRecords()];

				// Arrays are sized from numRecords, and k fills them in enumeration order.
				arrayThisRouteID1 = new int[RouteEnum1.numRecords()]; 

				// Заполнение массивов расписания
				while (RouteEnum1.hasNextElement()) 
				{
					// Получаем номер записи в NextRecordID
					int NextRecordID1 = RouteEnum1.nextRecordId();	
					arrayThisRoute1[k] = getString(opThisRoute1, NextRecordID1);
					arrayThisRouteID1[k] = NextRecordID1;
					arrayThisRouteLength1++;
					k++;
            	}

				// Сортировка расписания (кроме маршрута отправ.-прибыт.)
				if (!s.equals("4")) SortArray(arrayThisRoute1, arrayThisRouteID1);
				
				// Kind 4 departures are not sorted here; SortArray4 sorts them once arrivals are
				// loaded.
				opThisRoute1.closeRecordStore();
				}

				if (opThisRoute2 != null)
				{
			
				// Инициализация
				k = 0;

				RecordEnumeration RouteEnum2;

				RouteEnum2=opThisRoute2.enumerateRecords(null, null, true);

				// Инициализация начальных значений
				arrayThisRoute2 = new String[RouteEnum2.numRecords()];

				arrayThisRouteID2 = new int[RouteEnum2.numRecords()]; 

				// Заполнение массивов расписания
				while (RouteEnum2.hasNextElement()) 
				{
					// Получаем номер записи в NextRecordID
					int NextRecordID2 = RouteEnum2.nextRecordId();	
					arrayThisRoute2[k] = getString(opThisRoute2, NextRecordID2);
					arrayThisRouteID2[k] = NextRecordID2;
					arrayThisRouteLength2++;
					k++;
            	}

					// For kind 4, each swap made while sorting departures is applied to the
					// arrivals too: departures 09:00, 08:00 with arrivals 10:00, 09:30 become
					// 08:00/09:30 then 09:00/10:00.
					if (!s.equals("4")) 
					SortArray(arrayThisRoute2, arrayThisRouteID2);
					else
                    SortArray4(arrayThisRoute1, arrayThisRouteID1, arrayThisRoute2,  arrayThisRouteID2);

					opThisRoute2.closeRecordStore();
				}

				if (opThisRoute3 != null)
				{
				// Инициализация
				k = 0;

				RecordEnumeration RouteEnum3;

				RouteEnum3=opThisRoute3.enumerateRecords(null, null, true);

				// Инициализация начальных значений
				arrayThisRoute3 = new String[RouteEnum3.numRecords()];

				arrayThisRouteID3 = new int[RouteEnum3.numRecords()]; 

				// Заполнение массивов расписания
				while (RouteEnum3.hasNextElement()) 
				{
					// Получаем номер записи в NextRecordID
					int NextRecordID3 = RouteEnum3.nextRecordId();	
					arrayThisRoute3[k] = getString(opThisRoute3, NextRecordID3);
					arrayThisRouteID3[k] = NextRecordID3;
					arrayThisRouteLength3++;
					k++;
            	}

				// Only kind 3 reaches this store, so it is always sorted on its own.
				SortArray(arrayThisRoute3, arrayThisRouteID3);

				opThisRoute3.closeRecordStore();
				}

		}catch(Exception e)
		{
			// Any exception not caught above, including a read, sort or close failure, stops
			// loading and shows its text in the error alert.
			alert.setString(e.toString());
			display.setCurrent(alert);
		}
	}

	// Открытие БД маршрута
	private void OpenRoute()
	{
		try
		{
			// Passing true creates the store on first run; on failure opRoute is left null and
			// LoadRoute loads nothing.
			opRoute = RecordStore.openRecordStore(RouteFileName, true);
		} catch(Exception e)
		{
			alert.setString(e.toString());
			display.setCurrent(alert);
			opRoute = null;
		}
	}

    // Загрузка списка маршрутов
	private void LoadRoute()
	{
		if (opRoute != null)
		{
			int k=0;
			RecordEnumeration RouteEnum=null; 
    	
			try
			{
			RouteEnum=opRoute.enumerateRecords(null, null, true);
        
			// Инициализация начальных значений
			arrayRoute = new String[RouteEnum.numRecords()];
			// Both arrays are sized from one enumeration, so they have the same length and fill at
			// the same index k.
			arrayRouteID = new int[RouteEnum.numRecords()];

			// Очистка ListRoute
			ListRoute.deleteAll();

			// Заполнение массивов маршрутов
			while (RouteEnum.hasNextElement()) 
			{
				// Получаем номер записи в NextRecordID
				int NextRecordID = RouteEnum.nextRecordId();
	
				// Заполняем arrays записями с ID и описанием маршрута
				arrayRouteID[k] = NextRecordID;
				arrayRoute[k] = getString(opRoute, NextRecordID);
				k++;

			}
			// The enumeration is released once all IDs have been read, before sorting.
			RouteEnum.destroy();

			// Sorting before filling the list keeps list index i equal to array index i; the kind
			// digit is ignored, so "2Bus" comes before "1Car".
			SortArrayName(arrayRoute, arrayRouteID);				

			for (int i=0;i<arrayRoute.length;i++)
			{
				// Заносим в ListRoute
				ListRoute.append(arrayRoute[i].substring(1, arrayRoute[i].length()), null);			
			}
		}catch(Exception e)
		{
			// Errors go only to the console, and the list may be left cleared or partly filled.
			System.out.println(e.toString());
		}
		}
	}

	/**
	 * Decodes a record as UTF-8; if the read or decoding fails it returns an empty string, never
	 * null.
	 */
	String getString(RecordStore RS, int iRecordId) {
		String s = "";
		try {
			byte[] bytes = RS.getRecord(iRecordId);
			s = new String(bytes, 0, bytes.length, "UTF-8");
		} catch (Exception e) { e.printStackTrace(); }
		return s;
	}
    // Сохранение имен маршрутов
    private void SaveRouteName(int RouteID)
    {
        
        // Uses the same R_Name_<route record ID> name that LoadRouteName builds from arrayRouteID.
        String RouteNameID = new StringBuffer().append("R_Name_").append(Integer.toString(RouteID)).toString();
        byte[] StorageData;
        try
        {
            opThisRouteName = RecordStore.openRecordStore(RouteNameID, true);
            StorageData = null;

            // Names are added last sub-route first, so for three names the lowest new record ID
            // holds name 3 and the highest holds name 1.
            if (ListCountRoute == 3) 
            { 
                StorageData = Route3Name.getString().getBytes("UTF-8");
		        opThisRouteName.addRecord(StorageData, 0,  StorageData.length); 

                StorageData = Route2Name.getString().getBytes("UTF-8"); 
                opThisRouteName.addRecord(StorageData, 0,  StorageData.length); 

                StorageData = Route1Name.getString().getBytes("UTF-8"); 
		        opThisRouteName.addRecord(StorageData, 0,  StorageData.length); 
            }
 
            if (ListCountRoute == 2) 
            { 
                StorageData = Route2Name.getString().getBytes("UTF-8"); 
                opThisRouteName.addRecord(StorageData, 0,  StorageData.length); 

                StorageData = Route1Name.getString().getBytes("UTF-8"); 
		        opThisRouteName.addRecord(StorageData, 0,  StorageData.length); 
            }

            if (ListCountRoute == 1) 
            { 
                StorageData = Route1Name.getString().getBytes("UTF-8"); 
		        opThisRouteName.addRecord(StorageData, 0,  StorageData.length); 
            }

            // The store is closed after each save; LoadRouteName opens it again when the route is
            // selected.
            opThisRouteName.closeRecordStore();
		} catch(Exception e) 
        {    
			alert.setString(e.toString());
			display.setCurrent(alert);
		}
    }
    // Загрузка имен маршрутов
    private void LoadRouteName()
    {

        // Reads all names of the selected route in enumeration order into arrayThisRouteName, with
        // their record IDs, and does not sort them.
        String RouteNameID = new StringBuffer().append("R_Name_").append(Integer.toString(arrayRouteID[IdxListRoute-1])).toString();
        byte[] StorageData = null;
        int k=0;
                        
		try
		{
            opThisRouteName = RecordStore.openRecordStore(RouteNameID, true);
            // Passing true above creates the store if needed, so for a route with no saved names
            // the arrays come back empty.
            if (opThisRouteName != null)
            {
    	        RecordEnumeration RouteEnum;
                RouteEnum=opThisRouteName.enumerateRecords(null, null, true);

				// Инициализация начальных значений
				arrayThisRouteName = new String[RouteEnum.numRecords()];
				arrayThisRouteNameID = new int[RouteEnum.numRecords()];

				while (RouteEnum.hasNextElement()) 
				{
					// Получаем номер записи в NextRecordID
					int NextRecordID = RouteEnum.nextRecordId();	
					arrayThisRouteName[k] = getString(opThisRouteName, NextRecordID);
					arrayThisRouteNameID[k] = NextRecordID;
       				k++;
            	}
            }
            opThisRouteName.closeRecordStore();
		} catch(Exception e) 
        {    
            alert.setString(e.toString());
            display.setCurrent(alert);
        }

     } 
		

	// Сохранение времени рейса в БД
	private void SaveThisRoute(String aRouteID, String RouteTime)
	{
		// Adds one entry to R_<route record ID>_<aRouteID>, creating the store if needed; any
		// error is absorbed, and the schedule then reloads without the entry.
		String ThisRouteID = new StringBuffer().append("R_").append(Integer.toString(arrayRouteID[IdxListRoute-1])).
									   append("_").append(aRouteID).toString();
		byte[] StorageData = null;
		RecordStore opThisRoute;

		try
		{
			StorageData = RouteTime.getBytes("UTF-8");
			opThisRoute = RecordStore.openRecordStore(ThisRouteID, true);
			// Добавляем запись в БД
			opThisRoute.addRecord(StorageData, 0,  StorageData.length);

			opThisRoute.closeRecordStore();
		} catch(Exception e) 
		{
		}
	}

	// Добавление маршрута в БД
	private int SaveRoute(RecordStore opRoute, String RouteName)
	{
		// Returns the new record ID, which names the route's other stores, or -1 if encoding or
		// adding fails.
		int AddID;
		byte[] StorageData = null;

		try
		{
			StorageData = RouteName.getBytes("UTF-8");
			// Добавляем запись в БД
			AddID = opRoute.addRecord(StorageData, 0,  StorageData.length);
		} catch(Exception e) 
		{
			AddID = -1;
		}
		return AddID;
	}

	// Изменение названия маршрута
	private void ModifyRoute(RecordStore opRoute, String RouteName)
	{
		// Overwrites the record at arrayRouteID[IdxListRoute-1] in place, so its ID and the stores
		// named after it stay valid.
		try
		{
			byte[] StorageData = null;

			StorageData = RouteName.getBytes("UTF-8");
			opRoute.setRecord(arrayRouteID[IdxListRoute-1], StorageData, 0, StorageData.length);
		} catch(Exception e) 
		{
		}
	}

	// Удаление маршрута
	private void DelRoute(RecordStore op, int idx)
	{
		try
		{
			// Имена БД расписания строятся по ID записи маршрута
			String RouteID = "R_"+Integer.toString(arrayRouteID[idx - 1]);
			// All steps run in one try, so if one fails the later store deletions are skipped and
			// no error is shown.
			op.deleteRecord(arrayRouteID[idx - 1]);
			RecordStore.deleteRecordStore(RouteID+"_1");
			// Kinds 2 and 4 own store _2 as well, kind 3 owns _2 and _3, and kind 1 owns only _1.
			if (arrayRoute[idx-1].substring(0, 1).equals("2") || arrayRoute[idx-1].substring(0, 1).equals("4")) RecordStore.deleteRecordStore(RouteID+"_2");
			if (arrayRoute[idx-1].substring(0, 1).equals("3"))
			{
				RecordStore.deleteRecordStore(RouteID+"_2");
				RecordStore.deleteRecordStore(RouteID+"_3");
			}
		} catch(Exception e) 
		{
		}
	}

	/**
	 * Deletes the entry at 1-based position IdxDel of sub-route aRoute, using the ID arrays from
	 * the last LoadThisRoute: IdxDel 2 on sub-route 2 removes record arrayThisRouteID2[1]. A
	 * position outside 1..count throws an index exception that the catch absorbs, so no record is
	 * deleted.
	 */
	private void DelRouteThis(String aRoute, int IdxDel)
	{
		RecordStore opThisRoute;
		String RouteID = "R_"+Integer.toString(arrayRouteID[IdxListRoute-1])+"_"+aRoute;

		try
		{
			opThisRoute = RecordStore.openRecordStore(RouteID, true);

			if (aRoute.equals("3"))
			{
	    		opThisRoute.deleteRecord(arrayThisRouteID3[IdxDel-1]);
			}
            else
            if (aRoute.equals("2"))
			{
	    		opThisRoute.deleteRecord(arrayThisRouteID2[IdxDel-1]);
			}
			else 
			{
	 	 	 	opThisRoute.deleteRecord(arrayThisRouteID1[IdxDel-1]);
			}
	
			opThisRoute.closeRecordStore();
	
		} catch(Exception e) 
		{

		}
	}
	
	// Возвращает двухсимвольное цифровое представление AnyInt
	private String to_2(int AnyInt)
	{
		// Adds one leading zero to values below 10: 7 gives "07" and 14 gives "14". This keeps
		// hours and minutes two digits wide, so times sort correctly as strings.
		String s="";
		if (AnyInt < 10)
        {
		    s = "0"+Integer.toString(AnyInt);
        }
		else
        {
	    	s = Integer.toString(AnyInt);
        }

		return s;
	}

	// Сортировка по времени
	private void SortArray(String[] array, int[] arrayID)
	{
		// Selection sort keyed on the first five characters ("HH:MM"). Slot i takes any smaller
		// key found as j scans forward, so it ends with the minimum. Each swap moves the ID too,
		// so arrayID[i] still names the record for array[i]. Zero padding makes string order match
		// time order: "09:15" sorts before "10:00".
		int i;
		int j;
		String s;
		int val;

		for (i = 0; i<=array.length-1;  i++)
		{
			 s = array[i].substring(0, 5); 

			for (j = i; j<=array.length-1; j++)
			{
				if (s.compareTo(array[j].substring(0, 5)) > 0)
				{
					s = array[i];
					array[i] = array[j];
					array[j] = s;	

					val = arrayID[i];
					arrayID[i] = arrayID[j];
					arrayID[j] = val;	
					s = array[i].substring(0, 5);
				}
			}
		}
	}
	// Сортировка по времени первого массива с синхронной перестановкой второго
	private void SortArray4(String[] arrayTmp1, int[] arrayTmp2, String[] array, int[] arrayID)
	{
		// Sorts arrayTmp1 by its first five characters like SortArray and applies every swap to
		// arrayTmp2, array and arrayID as well; array and arrayID must be at least as long as
		// arrayTmp1, or a swap throws.
		int i;
		int j;
		String s;
		int val;

		for (i = 0; i<=arrayTmp1.length-1;  i++)
		{
			 s = arrayTmp1[i].substring(0, 5);
			for (j = i; j<=arrayTmp1.length-1; j++)
			{
				if (s.compareTo(arrayTmp1[j].substring(0, 5)) > 0)
				{
                    s = arrayTmp1[i];
					arrayTmp1[i] = arrayTmp1[j];
					arrayTmp1[j] = s;

	                val = arrayTmp2[i];
					arrayTmp2[i] = arrayTmp2[j];
					arrayTmp2[j] = val;

					s = array[i];
					array[i] = array[j];
					array[j] = s;	

					val = arrayID[i];
					arrayID[i] = arrayID[j];
					arrayID[j] = val;	

					s = arrayTmp1[i].substring(0, 5);
				}
			}
		}
	}

    // Сортировка имен маршрутов
	private void SortArrayName(String[] array, int[] arrayID)
	{
		// Same selection sort, keyed on the text after the kind digit: "1Alpha" comes before
		// "3Zoo" because "Alpha" is less than "Zoo".
		int i;
		int j;
		String s;
		int val;

		for (i = 0; i<=array.length-1;  i++)
		{
			 s = array[i].substring(1, array[i].length()); 

			for (j = i; j<=array.length-1; j++)
			{
				if (s.compareTo(array[j].substring(1, array[j].length())) > 0)
				{
					s = array[i];
					array[i] = array[j];
					array[j] = s;	

					val = arrayID[i];
					arrayID[i] = arrayID[j];
					arrayID[j] = val;	
					s = array[i].substring(1, array[i].length());
				}
			}
		}
	}

    // Проверка, попадает ли время s (ЧЧ:ММ) в ближайший час от текущего времени
    public boolean InTime(String s)
    {
		// Returns true when the time at the start of s lies between now and 60 minutes later, with
		// both ends included.
		int  TimeH, TimeM, TimeH1;
		int TimeD; 

		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(System.currentTimeMillis()));
		// Current time in minutes since midnight: 14:20 gives 860, so the window runs from 860 to
		// 920.
		TimeH = cal.get(Calendar.HOUR);
        if (cal.get(Calendar.AM_PM) == Calendar.PM) TimeH = TimeH + 12; 
		TimeM = cal.get(Calendar.MINUTE);

        // Переводим весь час в минуты
        TimeH = TimeH*60+TimeM;
        TimeH1 = (TimeH+60); 

        // s must start with "HH:MM"; "15:00" gives 900, which falls in the 14:20 window. The
        // window runs past midnight: at 23:30 it spans 1410..1470, so "00:10" (10 + 1440) is
        // inside.
        TimeD=(Integer.parseInt(s.substring(0, 2)))*60+(Integer.parseInt(s.substring(3, 5)));
   
        // The second test adds a day to TimeD and can hold only when the window crosses midnight,
        // which matches early-morning times such as 00:10 near 23:30.
        if (((TimeD >= (TimeH)) && (TimeD <= TimeH1)) || (TimeD + 24*60 <= TimeH1))
        {
            return true;
        }
		else
        {
		    return false;

        }
    }

}
