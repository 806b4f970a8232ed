package stubs.ovsd;

import com.hp.itsm.api.interfaces.IAccount;
import com.hp.itsm.api.interfaces.IConfigurationItem;
import com.hp.itsm.api.interfaces.IImpact;
import com.hp.itsm.api.interfaces.IIncidentCategory;
import com.hp.itsm.api.interfaces.IIncidentClassification;
import com.hp.itsm.api.interfaces.IIncidentCode1;
import com.hp.itsm.api.interfaces.IPerson;
import com.hp.itsm.api.interfaces.IPriority;
import com.hp.itsm.api.interfaces.IStatusIncident;
import com.hp.itsm.api.interfaces.ITemplate;
import com.hp.itsm.api.interfaces.IWorkgroup;

/**
 * Stand-in for the service desk API's objects that are an oid and a text: codes (statuses,
 * impacts, priorities, incident codes, categories and classifications with their children),
 * templates, configuration items, workgroups, persons and accounts of the OVSD stand-in schema.
 */
public class Code implements IIncidentCategory, IIncidentClassification, IImpact, IPriority, IStatusIncident,
		IIncidentCode1, ITemplate, IConfigurationItem, IWorkgroup, IPerson, IAccount {

	private ServiceDesk desk;

	private Long oid;

	private String text;

	private String childSql;

	Code(ServiceDesk desk, Long oid, String text, String childSql) {
		this.desk = desk;
		this.oid = oid;
		this.text = text;
		this.childSql = childSql;
	}

	public Long getOID() {
		return oid;
	}

	public String getText() {
		return text;
	}

	public String getName() {
		return text;
	}

	public Code[] getChildren() {
		return desk.codes(childSql, childSql, oid);
	}

	/** The workgroups of a person. */
	public Code[] getMembers() {
		return desk.codes(null, "select w.wog_oid, w.wog_name from $.itsm_members m, $.itsm_workgroups w"
				+ " where m.mem_wog_oid = w.wog_oid and m.mem_per_oid = ? order by w.wog_oid", oid);
	}

	/** The persons of an account. */
	public Code[] getPerson_Account() {
		return desk.codes(null, "select per_oid, per_name from $.itsm_persons where per_acc_oid = ?", oid);
	}
}
