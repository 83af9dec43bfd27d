// Stand-in for the province/city/organisation directory (api.orgservice.example, api.zone-service.example).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** Provinces and cities ("zones", parentCode "0" = provinces) and the organisations of a city. */
public class DirectoryApi implements Module {
    @Override
    public void register(Backend b) {
        Backend.Handler zones = req -> {
            if (req.p("parentCode").isEmpty()) return Backend.msg("parentCode不能为空");
            JsonArray out = new JsonArray();
            for (JsonObject z : b.store().where("zones", "parentCode", req.p("parentCode"))) out.add(z);
            return out;
        };
        Backend.Handler orgs = req -> {
            if (req.p("orgZone").isEmpty()) return Backend.msg("orgZone不能为空");
            JsonArray out = new JsonArray();
            for (JsonObject o : b.store().where("organizations", "orgZone", req.p("orgZone"))) out.add(o);
            return out;
        };
        b.on("/app/common/zoneList.do", zones);
        b.on("/app/common/sysOrgList.do", orgs);
    }
}
