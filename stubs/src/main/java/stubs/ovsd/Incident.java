package stubs.ovsd;

import java.util.List;

import com.hp.itsm.api.ApiSDSession;
import com.hp.itsm.api.interfaces.IAssignment;
import com.hp.itsm.api.interfaces.IConfigurationItem;
import com.hp.itsm.api.interfaces.IImpact;
import com.hp.itsm.api.interfaces.IIncident;
import com.hp.itsm.api.interfaces.IIncidentCategory;
import com.hp.itsm.api.interfaces.IIncidentClassification;
import com.hp.itsm.api.interfaces.IIncidentCode1;
import com.hp.itsm.api.interfaces.IPerson;
import com.hp.itsm.api.interfaces.IPriority;
import com.hp.itsm.api.interfaces.IStatusIncident;
import com.hp.itsm.api.interfaces.IWorkgroup;

/**
 * Stand-in for a service desk incident and its assignment: a row of uovsd.itsm_incidents, saved
 * with the event work-order row (vf_tt_ovsd_event) that the service desk's views give the work-order
 * search. An assignment takes effect when it is transferred and the incident saved.
 */
public class Incident implements IIncident, IAssignment {

	private ApiSDSession session;

	private Long id;

	private Long template;

	private String description;

	private String information;

	private String text;

	private Double date1;

	private Code code1, impact, priority, category, classification, ci, status;

	private Long workgroup, person, assWorkgroup, assPerson;

	Incident(ApiSDSession session, Long id, Long template) {
		this.session = session;
		this.id = id;
		this.template = template;
	}

	static Incident load(ApiSDSession session, Long id) {
		List<Object[]> rows = session.getDesk().query("select inc_description, inc_information, inc_text, inc_sta_oid,"
				+ " inc_assign_workgroup, inc_assign_person_to from $.itsm_incidents where inc_id = ?", id);
		if (rows.isEmpty()) {
			return null;
		}
		Object[] row = rows.get(0);
		Incident incident = new Incident(session, id, null);
		incident.description = (String) row[0];
		incident.information = (String) row[1];
		incident.text = (String) row[2];
		Code[] status = session.getDesk().codes(null, Home.REP_CODES + " and c.rcd_oid = ?", row[3]);
		incident.status = status.length == 0 ? null : status[0];
		incident.workgroup = row[4] == null ? null : ((Number) row[4]).longValue();
		incident.person = row[5] == null ? null : ((Number) row[5]).longValue();
		return incident;
	}

	private static Long oid(Code code) {
		return code == null ? null : code.getOID();
	}

	private static String text(Code code) {
		return code == null ? null : code.getText();
	}

	public void save() {
		ServiceDesk desk = session.getDesk();
		Object personName = desk.value("select per_name from $.itsm_persons where per_oid = ?", person);
		Object workgroupName = desk.value("select wog_name from $.itsm_workgroups where wog_oid = ?", workgroup);
		if (id == null) {
			id = ((Number) desk.value("select $.itsm_incidents_seq.nextval from dual")).longValue();
			desk.update("insert into $.itsm_incidents (inc_id, inc_tem_oid, inc_description, inc_information, inc_text,"
					+ " inc_date1, inc_cod1_oid, inc_imp_oid, inc_pri_oid, inc_cat_oid, inc_cla_oid, inc_ci, inc_sta_oid,"
					+ " inc_assign_workgroup, inc_assign_person_to) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					id, template, description, information, text, date1, oid(code1), oid(impact), oid(priority),
					oid(category), oid(classification), text(ci), oid(status), workgroup, person);
			desk.update("insert into vf_tt_ovsd_event (ID, 事件标题, 当前状态, 请求者, 事件性质, 登记时间, 分配对象, 分配组, 是否超时,"
					+ " 工单修改时间) values (?, ?, ?, ?, ?, SYSDATE, ?, ?, '否', SYSDATE)", id, description, text(status),
					desk.value("select p.per_name from $.itsm_persons p, $.rep_accounts a where p.per_acc_oid = a.acc_oid"
							+ " and a.acc_loginname = ?", session.getLogin()), text(code1), personName, workgroupName);
		} else {
			desk.update("update $.itsm_incidents set inc_description = ?, inc_information = ?, inc_text = ?, inc_sta_oid = ?,"
					+ " inc_assign_workgroup = ?, inc_assign_person_to = ? where inc_id = ?", description, information, text,
					oid(status), workgroup, person, id);
			desk.update("update vf_tt_ovsd_event set 事件标题 = ?, 当前状态 = ?, 分配对象 = ?, 分配组 = ?, 工单修改时间 = SYSDATE"
					+ " where ID = ?", description, text(status), personName, workgroupName, id);
		}
	}

	public Long getID() {
		return id;
	}

	public IAssignment getAssignment() {
		return this;
	}

	public void setAssWorkgroup(IWorkgroup workgroup) {
		assWorkgroup = oid((Code) workgroup);
	}

	public void setAssigneePerson(IPerson person) {
		assPerson = oid((Code) person);
	}

	public void transfer() {
		workgroup = assWorkgroup;
		person = assPerson;
	}

	public void setIncidentCode1(IIncidentCode1 code) {
		code1 = (Code) code;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setInformation(String information) {
		this.information = information;
	}

	public void setIncidentDate1(Double date) {
		date1 = date;
	}

	public void setConfigurationItem(IConfigurationItem ci) {
		this.ci = (Code) ci;
	}

	public void setImpact(IImpact impact) {
		this.impact = (Code) impact;
	}

	public void setPriority(IPriority priority) {
		this.priority = (Code) priority;
	}

	public IStatusIncident getStatus() {
		return status;
	}

	public void setStatus(IStatusIncident status) {
		this.status = (Code) status;
	}

	/** The custom field of the system an incident belongs to. */
	public void setCUSTSystem(IIncidentCategory category) {
		this.category = (Code) category;
	}

	public void setClassification(IIncidentClassification classification) {
		this.classification = (Code) classification;
	}

	public String getIncidentText64kB() {
		return text;
	}

	public void setIncidentText64kB(String text) {
		this.text = text;
	}
}
