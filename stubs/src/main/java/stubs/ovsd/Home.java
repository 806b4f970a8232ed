package stubs.ovsd;

import com.hp.itsm.api.ApiSDSession;
import com.hp.itsm.api.interfaces.IAccountHome;
import com.hp.itsm.api.interfaces.IConfigurationItemHome;
import com.hp.itsm.api.interfaces.IImpactHome;
import com.hp.itsm.api.interfaces.IIncident;
import com.hp.itsm.api.interfaces.IIncidentCategoryHome;
import com.hp.itsm.api.interfaces.IIncidentCategoryWhere;
import com.hp.itsm.api.interfaces.IIncidentClassificationHome;
import com.hp.itsm.api.interfaces.IIncidentClassificationWhere;
import com.hp.itsm.api.interfaces.IIncidentCode1Home;
import com.hp.itsm.api.interfaces.IIncidentHome;
import com.hp.itsm.api.interfaces.IPriorityHome;
import com.hp.itsm.api.interfaces.IStatusIncidentHome;
import com.hp.itsm.api.interfaces.ITemplateHome;
import com.hp.itsm.api.interfaces.IWorkflow;
import com.hp.itsm.api.interfaces.IWorkgroupHome;

/**
 * Stand-in for the service desk API's homes (look-ups and new incidents) and search criteria,
 * on the OVSD stand-in schema. A search that finds nothing answers null.
 */
public class Home implements IIncidentHome, ITemplateHome, IWorkgroupHome, IAccountHome, IConfigurationItemHome,
		IStatusIncidentHome, IIncidentCode1Home, IImpactHome, IPriorityHome, IIncidentCategoryHome,
		IIncidentClassificationHome, IIncidentCategoryWhere, IIncidentClassificationWhere {

	static final String REP_CODES = "select c.rcd_oid, t.rct_name from $.rep_codes c, $.rep_codes_text t"
			+ " where t.rct_rcd_oid = c.rcd_oid and t.rct_lng_oid = 2052 and c.rcd_codedisabled = 0";

	private static final String REP_CODES_OF = REP_CODES
			+ " and c.rcd_subtype = (select ent_oid from $.ifc_entities where ent_name = ?)";

	private static final String ITSM_CODES = "select c.cod_oid, t.cdl_name from $.itsm_codes c, $.itsm_codes_locale t"
			+ " where t.cdl_cod_oid = c.cod_oid and t.cdl_lng_oid = 2052";

	private ApiSDSession session;

	private String kind;

	private String text;

	public Home(ApiSDSession session, String kind) {
		this.session = session;
		this.kind = kind;
	}

	private ServiceDesk desk() {
		return session.getDesk();
	}

	private static Code[] found(Code[] codes) {
		return codes.length == 0 ? null : codes;
	}

	private Code[] codesOf(String entity) {
		return desk().codes(null, REP_CODES_OF + " order by c.rcd_oid", entity);
	}

	public IIncident openNewIncident(Long templateOid) {
		return new Incident(session, null, templateOid);
	}

	public IWorkflow[] searchOnID(Long id) {
		Incident incident = Incident.load(session, id);
		return incident == null ? null : new IWorkflow[] { incident };
	}

	/** Templates or workgroups by name. */
	public Code[] searchOnName(String name) {
		if ("template".equals(kind)) {
			return found(desk().codes(null, "select tem_oid, tem_name from $.itsm_templates where tem_name = ?", name));
		}
		return found(desk().codes(null, "select wog_oid, wog_name from $.itsm_workgroups where wog_name = ?", name));
	}

	public Code[] searchOnLoginName(String loginName) {
		return found(desk().codes(null, "select acc_oid, acc_loginname from $.rep_accounts where acc_loginname = ?", loginName));
	}

	public Code[] searchOnSearchcode(String searchcode) {
		return found(desk().codes(null, "select null, searchcode from $.ITSM_CONFIGURATION_VIEW where searchcode = ?", searchcode));
	}

	public Code[] findAllStatusIncident() {
		return codesOf("Incident Status");
	}

	public Code[] findAllIncidentCode1() {
		return codesOf("Incident Code1");
	}

	public Code[] findAllImpact() {
		return codesOf("Impact");
	}

	public Code[] findAllPriority() {
		return codesOf("Priority");
	}

	public void addCriteriumOnText(String text) {
		this.text = text;
	}

	public IIncidentCategoryWhere createIncidentCategoryWhere() {
		return new Home(session, kind);
	}

	/** The top categories of the criterium's text. */
	public Code[] findIncidentCategory(IIncidentCategoryWhere where) {
		return found(desk().codes(REP_CODES + " and c.rcd_rcd_oid = ?",
				REP_CODES_OF + " and c.rcd_rcd_oid is null and t.rct_name = ?", "Incident Category", ((Home) where).text));
	}

	public IIncidentClassificationWhere createIncidentClassificationWhere() {
		return new Home(session, kind);
	}

	/** The top classifications of the criterium's text. */
	public Code[] findIncidentClassification(IIncidentClassificationWhere where) {
		return found(desk().codes(ITSM_CODES + " and c.cod_cod_oid = ?", ITSM_CODES + " and c.cod_cod_oid is null"
				+ " and c.cod_subtype = (select ent_oid from $.ifc_entities where ent_name = ?) and t.cdl_name = ?",
				"Incident Classification", ((Home) where).text));
	}
}
