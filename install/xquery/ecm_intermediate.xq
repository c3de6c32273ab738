(: ECM query: turns one ECMReport file of an endpoint agent into the intermediate XML the ECM
   parser reads, in the order it needs (agent with Serial first, then StartTime, users and the
   service). A report without a serial is refused. :)
let $r := /ECMReport
return
  if (empty($r/agent/Serial)) then error(QName('', 'ECM'), 'No agent Serial in the ECM report')
  else <ECMReport>{ $r/agent, $r/StartTime, $r/CurrentUser, $r/Service }</ECMReport>
